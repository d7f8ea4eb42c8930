/*
 * Drives SettingsActivity as opened from MainActivity's toolbar menu, with its PreferenceFragment
 * in pref_container. The tests check which preferences are listed, that a domain change is stored
 * and makes back press ask MainActivity to reload, the suggested-tag dialog and its failure
 * toasts, and a layout hidden in the thanks dialog. click() taps the preference's list row so the
 * same handlers run as for a user.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final Site site = new Site();
	private SettingsActivity settings;
	private PreferenceFragment fragment;

	/** Opens SettingsActivity from MainActivity's menu, against a site with the posts given. */
	private void open(String... posts) throws Exception {
		if (posts.length > 0) {
			site.serve(posts);
		}
		// reload is static and so outlives an activity; clearing it starts each test with no
		// reload pending.
		SettingsActivity.reload = false;
		Site.prefs(site.domain(), "[]", "wolf");
		MainActivity main = Site.launchMain().get();
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().visible().get();
		fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pref_container);
	}

	/** Taps the preference's row, as a user does. */
	private Preference click(String key) {
		Preference preference = fragment.findPreference(key);
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by the preference object itself; performItemClick with that
			// position runs its click handling.
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		return preference;
	}

	@Test
	public void domainChangeIsStoredAndBackReloadsMainActivityFromTheNewDomain() throws Exception {
		open();
		for (String key : new String[]{"pref_check_interval", "pref_use_only_wifi", "pref_disable_updates",
				"pref_hide_notification_tag", "pref_save_folder"}) {
			assertNotNull(key, fragment.findPreference(key));
		}
		assertEquals("1.0", fragment.findPreference("app_version").getSummary());
		assertEquals(site.domain(), fragment.findPreference("pref_domain").getSummary());

		// This second site is not a rule, so before() starts it here and after() at the end must
		// stop it.
		Site other = new Site();
		other.before();
		other.serve("9000 s 1 png wolf");
		EditTextPreference domain = (EditTextPreference) click("pref_domain");
		domain.getEditText().setText(other.domain());
		// The done action closes the edit dialog and stores the text; idling the looper lets the
		// change listener run.
		domain.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
		assertEquals(other.domain(), MainActivity.preferences.getString("pref_domain", ""));
		assertEquals(other.domain(), domain.getSummary());

		settings.onBackPressed();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// After a domain change, back press starts MainActivity with the "refresh" extra.
		assertTrue(intent.getBooleanExtra("refresh", false));
		Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
		// The reloaded MainActivity fetches from the new domain, whose only wolf post is 9000.
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[0] == 9000);
		other.after();
	}

	@Test
	public void suggestedTagIsTheLeastUsedWithMoreThanTenPostsAndShowOpensIt() throws Exception {
		// Scenery ends with 8209 posts and landscape with 8291, so scenery is the less used of the
		// two.
		open("1-8200 s 1 jpg tagme year_2020 scenery landscape", "8201-8209 s 1 jpg scenery", "8210-8300 q 1 jpg landscape");
		click("suggest_tag");
		Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Your recommended tag is".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("scenery", shadowOf(dialog).getMessage());
		// The negative button is the one that opens the tag's search page.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent search = shadowOf(settings).getNextStartedActivity();
		assertEquals("https://" + site.domain() + "/post/index/1/scenery", search.getDataString());

		// Closing the screen while the next fetch runs leaves nothing to show it on.
		click("suggest_tag");
		AlertDialog fetching = ShadowAlertDialog.getLatestAlertDialog();
		settings.finish();
		site.stop();
		ShadowLooper.idleMainLooper();
		// The dialog from this second tap is still the latest, so no result dialog was shown after
		// the screen finished.
		assertSame(fetching, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noSuggestionWhenNoTagQualifiesOrThePageHasNoPosts() throws Exception {
		// Apart from tagme, the only tag has a single post, not more than ten, so nothing
		// qualifies.
		open("1-8200 s 1 jpg tagme", "8201 s 1 jpg few");
		click("suggest_tag");
		Site.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No tag found. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The suggestion reads one of pages 10 to 109, and these are empty.
		site.serve("1 s 1 jpg few");
		// Clears the first toast so the wait below sees only the second result.
		ShadowToast.reset();
		click("suggest_tag");
		Site.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No tag found. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thanksDialogShowsTheHiddenLayoutOnThe22ndTap() throws Exception {
		open();
		click("app_info");
		Dialog thanks = ShadowDialog.getLatestDialog();
		View jackal = thanks.findViewById(R.id.jackal);
		// Twenty-one taps leave the layout hidden; the twenty-second shows it.
		for (int i = 0; i < 21; i++) {
			jackal.performClick();
		}
		assertEquals(View.GONE, thanks.findViewById(R.id.eegg).getVisibility());
		jackal.performClick();
		assertEquals(View.VISIBLE, thanks.findViewById(R.id.eegg).getVisibility());
	}
}
