/*
 * Tests FullscreenImageActivity as opened from the first Browser post: loading the image, taps
 * that toggle the bars, the link and share intents, and saving with or without the storage
 * permission. Before each test MainActivity is launched against the Site rule with an empty
 * blacklist; open() repeats the thumbnail tap and builds the activity from the intent it started,
 * then waits until the progress bar is gone. The last test also runs its own HttpServer on a free
 * port to serve a response with no length.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FullscreenImageTest {
	@Rule
	public final Site site = new Site();
	private MainActivity main;

	@Before
	public void launch() {
		Site.prefs(site.domain(), "[]");
		main = Site.launchMain().get();
	}

	/** Opens the first post of the Browser tab as a tap on its thumbnail does. */
	private FullscreenImageActivity open() {
		ViewPager pager = main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		RecyclerView grid = pager.getChildAt(1).findViewById(R.id.recycler_view);
		// The grid fills in asynchronously, so the first holder may not exist yet.
		Site.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
		grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// visible() attaches the views to a window so they are laid out and take touch events.
		FullscreenImageActivity image = Robolectric.buildActivity(FullscreenImageActivity.class, intent).setup().visible().get();
		// The progress bar is hidden once the load has finished.
		Site.waitFor(() -> image.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return image;
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state; a down and
		// an up at the same point 50 ms apart form a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		// A single tap is confirmed once the double-tap time has passed; the bars animate for 100 ms.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	@Test
	public void imageLoadsAndTapsToggleTheBarsAndLinkAndShareOpen() {
		FullscreenImageActivity image = open();
		assertNotNull(((ImageView) image.findViewById(R.id.fullscreenImageView)).getDrawable());
		View top = image.findViewById(R.id.topView);
		View bottom = image.findViewById(R.id.bottomView);
		// The first tap hides both bars and the second shows them again.
		tap(image.findViewById(R.id.fullscreenImageView));
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		tap(image.findViewById(R.id.fullscreenImageView));
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());

		TextView link = image.findViewById(R.id.linkText);
		assertEquals("View on " + site.domain(), link.getText().toString());
		link.performClick();
		Intent view = shadowOf(image).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The link opens the post's page in a browser through ACTION_VIEW.
		assertEquals("https://" + site.domain() + "/post/show/8284/wolf-night", view.getDataString());

		// Share wraps an ACTION_SEND intent in a chooser; its text is the shown image address,
		// which without Wi-Fi is the sample.
		image.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(image).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://" + site.domain() + "/data/sample/8284.jpg", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveWritesTheFileIntoTheChosenFolder() throws Exception {
		// "Pictures" selects the public Pictures directory; with no folder set the save goes to
		// Downloads, as in the next test.
		MainActivity.preferences.edit().putString("pref_save_folder", "Pictures").commit();
		// With the permission granted, saving runs at once without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FullscreenImageActivity image = open();
		image.findViewById(R.id.saveButton).performClick();
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		Site.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Saved to " + folder, ShadowToast.getTextOfLatestToast());
		// The saved file is named from the address's last segment, 8284.jpg, and must match the
		// site's bytes exactly.
		try (InputStream site = new URL("https://" + this.site.domain() + "/data/sample/8284.jpg").openStream()) {
			assertArrayEquals(site.readAllBytes(), Files.readAllBytes(new File(folder, "8284.jpg").toPath()));
		}
	}

	@Test
	public void deniedPermissionSavesNothingAndPlainHttpWithoutLengthSaves() throws Exception {
		FullscreenImageActivity image = open();
		image.findViewById(R.id.saveButton).performClick();
		// Without the permission, save requests it; request code 1 is passed back to
		// onRequestPermissionsResult below.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(image).getLastRequestedPermission().requestedPermissions[0]);
		image.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(image.getString(R.string.save_permission_denied), ShadowToast.getTextOfLatestToast());

		// A response sent in chunks announces no length.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			// Passing 0 as the length makes HttpServer send the body chunked; three bytes follow.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[]{1, 2, 3});
			exchange.close();
		});
		http.start();
		// Port 0 asked the system for a free port, read back after start; the address is plain
		// http.
		Intent intent = new Intent().putExtra("URL", "http://localhost:" + http.getAddress().getPort() + "/x.jpg")
				.putExtra("LINK", "x");
		FullscreenImageActivity plain = Robolectric.buildActivity(FullscreenImageActivity.class, intent).setup().get();
		// Clears earlier toasts so the wait below sees only this save's result.
		ShadowToast.reset();
		// A granted result starts the save directly, with no button tap.
		plain.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		Site.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		http.stop(0);
		// No save folder is set in this test, so the file goes to Downloads.
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		assertEquals("Saved to " + folder, ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(folder, "x.jpg").toPath()));
	}
}
