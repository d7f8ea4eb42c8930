/*
 * Checks the background update path from start to end: stopping MainActivity schedules a repeating
 * alarm, the alarm's broadcast enqueues a JobScheduler job for JacklIntentService, and the test
 * then hands the alarm's saved intent to the service's onHandleWork itself. The service's result
 * is read back from the shadow NotificationManager and from the "NotifyList" preference, which
 * MainActivity reads on its next resume to fetch those tags again. Each test sets the Site rule's
 * posts and prefs before any activity or service runs, because both read them at start.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	@Rule
	public final Site site = new Site();

	/** What the host does with the work JacklAlarmReceiver enqueued: starts the service and hands it over. */
	private static void runService(Intent work) {
		// Robolectric records the enqueued job but does not run it, so the service is built,
		// created and driven directly with the work intent.
		Robolectric.buildService(JacklIntentService.class).create().get().onHandleWork(work);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification notification) {
		// getCharSequence gives null when the notification has no text extra, so a missing text
		// fails here with a NullPointerException instead of comparing null.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void alarmRunsTheServiceWhichNotifiesAboutNewPosts() throws Exception {
		Site.prefs(site.domain(), "[]", "wolf", "canine");
		ActivityController<MainActivity> controller = Site.launchMain();
		// tagList is sorted, so index 0 is canine and index 1 is wolf; slot 4 holds the newest id
		// already notified, which the first fetch sets to each tag's newest post, 8280 and 8284.
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[4] == 8280
				&& MainActivity.tagList.get(1).getImageIds()[4] == 8284);
		// Stopping the activity is what schedules the alarm; with no interval preference set it
		// repeats every 1800000 ms, that is 30 minutes.
		controller.pause().stop();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(1800000, alarm.getIntervalMs());

		// Post 8400 carries both tags and is newer than both slot-4 ids, so the service must
		// report both.
		site.add("8400 s 1 png canine wolf");
		alarm.operation.send();
		// Sending the PendingIntent only queues the broadcast; idling the main looper runs the
		// receiver, which then enqueues the job checked below.
		ShadowLooper.idleMainLooper();
		JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(JacklIntentService.class.getName(), jobs.getPendingJob(JacklIntentService.JOB_ID).getService().getClassName());
		runService(shadowOf(alarm.operation).getSavedIntent());

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("JACKL_CHANNEL_ID", notification.getChannelId());
		assertEquals("New posts", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The tag names come out sorted, canine before wolf, whatever order they were saved in.
		assertEquals("Updates in canine, wolf", text(notification));
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The service stores the tags it reported as a JSON array under "NotifyList".
		assertEquals("[\"canine\",\"wolf\"]", MainActivity.preferences.getString("NotifyList", ""));

		// On resume MainActivity fetches the tags in NotifyList again, so both cards get 8400 in
		// slot 0, and the pending notification is cleared.
		controller.restart().resume();
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[0] == 8400
				&& MainActivity.tagList.get(1).getImageIds()[0] == 8400);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void alarmIsSetOnStopWithUpdatesOnAndCancelledOnResume() throws Exception {
		Site.prefs(site.domain(), "[]", "wolf");
		MainActivity.preferences = context.getSharedPreferences("jacklPrefs", Context.MODE_PRIVATE);
		// The interval preference is stored as a string; 900000 ms is 15 minutes and must come
		// back as the alarm's interval.
		MainActivity.preferences.edit().putString("pref_check_interval", "900000").commit();
		ActivityController<MainActivity> controller = Site.launchMain();
		controller.pause().stop();
		assertEquals(900000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
		controller.restart().resume();
		// Resuming cancels the alarm, so none is left scheduled.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		// With updates disabled, stopping the activity sets no alarm at all.
		MainActivity.preferences.edit().putBoolean("pref_disable_updates", true).commit();
		controller.pause().stop();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void notificationNamesThreeTagsThenCountsTheRestOrHidesThemAndWifiOnlyWaitsForWifi() throws Exception {
		// The site is replaced by a single post 1 tagged a to e, so five of the six saved tags
		// have a new post and "none" has nothing.
		site.serve("1 s 1 png a b c d e");
		Site.prefs(site.domain(), "[]", "e", "d", "c", "b", "a", "none");
		context.getSharedPreferences("jacklPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("pref_use_only_wifi", true).commit();
		// No Wi-Fi network is set, so a Wi-Fi-only run posts nothing.
		runService(new Intent());
		assertTrue(notifications().isEmpty());

		context.getSharedPreferences("jacklPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("pref_use_only_wifi", false).commit();
		runService(new Intent());
		// Five tags are new: the first three in sorted order are named and the other two are
		// counted, 5 - 3 = 2.
		assertEquals("Updates in a, b, c, + 2 more", text(notifications().get(0)));

		// The last run recorded post 1 as seen, so a newer post 2 is needed for the same five tags
		// to be reported again.
		site.add("2 s 1 png a b c d e");
		context.getSharedPreferences("jacklPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("pref_hide_notification_tag", true).commit();
		runService(new Intent());
		// With names hidden, only the number of updated tags is shown.
		assertEquals("Updates in 5 tags", text(notifications().get(0)));
	}
}
