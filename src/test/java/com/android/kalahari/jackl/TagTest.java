/*
 * Robolectric tests that open TagActivity through MainActivity's toolbar add-tag action and check
 * what adding, blacklisting and removing entries does, with the Site rule serving posts over local
 * HTTPS. Each test types into the tag or blacklist part, polls with Site.waitFor until
 * MainActivity's static tagList or blList changes, and then checks the list rows, the saved
 * preferences, the toasts and the intent that TagActivity starts on back. Those statics and
 * TagActivity.refresh are shared by every test in the process, so the setup resets refresh and
 * saves fresh preferences before each launch.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagTest {
	@Rule
	public final Site site = new Site();
	private MainActivity main;
	private TagActivity tags;

	@Before
	public void openTagActivity() {
		// TagActivity.refresh is static, so a blacklist added in an earlier test would otherwise
		// leave it true and make the assertFalse in duplicateUnknownAndRetriedEntries fail.
		TagActivity.refresh = false;
		// One saved tag, wolf, and an empty blacklist array, so tagList starts at size 1 and the
		// waits for sizes 2 and 3 count the tags added after it.
		Site.prefs(site.domain(), "[]", "wolf");
		main = Site.launchMain().get();
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_tag, 0);
		// Robolectric records started activities instead of launching them, so TagActivity is
		// built from the recorded intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		tags = Robolectric.buildActivity(TagActivity.class, intent).setup().visible().get();
	}

	/** Types an entry into the tag or blacklist part and presses Done. */
	private EditText enter(int part, String entry) {
		// Both parts hold a field with the id tag_entry, so the lookup is scoped to the part's
		// container.
		EditText field = tags.findViewById(part).findViewById(R.id.tag_entry);
		field.setText(entry);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return field;
	}

	private static String row(View part, int position) {
		RecyclerView list = part.findViewById(R.id.tag_recycler_view);
		// The view holder stays null until the RecyclerView lays the row out, which needs the main
		// looper to run, and waitFor idles it.
		Site.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tag_name_text))
				.getText().toString();
	}

	/** Leaves TagActivity with back, and opens the MainActivity it starts. */
	private Intent back() {
		tags.onBackPressed();
		assertTrue(tags.isFinishing());
		return shadowOf(tags).getNextStartedActivity();
	}

	@Test
	public void addedTagGoesOnTopAndIsSavedAndRemoveDropsIt() throws Exception {
		site.add("8500 s 1 png zebra");
		// Typed in mixed case, but the row reads "zebra", so the entry is stored lower-cased;
		// "fox", added later, then shows above it at position 0.
		enter(R.id.tag_container, "Zebra");
		Site.waitFor(() -> MainActivity.tagList.size() == 2);
		enter(R.id.tag_container, "fox");
		Site.waitFor(() -> MainActivity.tagList.size() == 3);
		assertEquals("fox", row(tags.findViewById(R.id.tag_container), 0));
		assertEquals("zebra", row(tags.findViewById(R.id.tag_container), 1));
		assertTrue(MainActivity.preferences.getString("TagObjects", "").contains("\"zebra\""));

		RecyclerView list = tags.findViewById(R.id.tag_container).findViewById(R.id.tag_recycler_view);
		View remove = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_button);
		// A second tap before the list is laid out again finds the row already gone.
		remove.performClick();
		remove.performClick();
		assertEquals(2, MainActivity.tagList.size());
		assertFalse(MainActivity.preferences.getString("TagObjects", "").contains("\"fox\""));

		Intent intent = back();
		assertTrue(intent.getBooleanExtra("alphabetize", false));
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity again = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
		// The cards on show; onResume's "alphabetize" may add a Notifier page the pager never lays out.
		Site.waitFor(() -> {
			for (Fragment fragment : again.getSupportFragmentManager().getFragments()) {
				RecyclerView cards = fragment.getView().findViewById(R.id.recycler_view);
				// Only a NotifierFragment with exactly two cards is checked, and wolf must come
				// before zebra, alphabetical order even though zebra was added last.
				if (fragment instanceof NotifierFragment && cards.getChildCount() == 2) {
					return "wolf".equals(((TextView) cards.getChildAt(0).findViewById(R.id.tag_name)).getText().toString())
							&& "zebra".equals(((TextView) cards.getChildAt(1).findViewById(R.id.tag_name)).getText().toString());
				}
			}
			return false;
		});
	}

	@Test
	public void blacklistedTagIsSavedAndMainActivityFetchesAgainWithIt() {
		View blacklist = tags.findViewById(R.id.blacklist_container);
		assertEquals(View.VISIBLE, blacklist.findViewById(R.id.blacklist_text).getVisibility());
		enter(R.id.blacklist_container, "Night");
		Site.waitFor(() -> MainActivity.blList.size() == 1);
		assertEquals("night", row(blacklist, 0));
		assertEquals("[\"night\"]", MainActivity.preferences.getString("Blacklist", ""));
		assertTrue(TagActivity.refresh);

		Intent intent = back();
		assertTrue(intent.getBooleanExtra("refresh", false));
		Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
		// wolf's newest post, 8284, is tagged night.
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[0] == 8240);

		// The TagActivity is finishing but not destroyed, so its blacklist rows can still be
		// clicked after MainActivity has fetched again.
		blacklist = tags.findViewById(R.id.blacklist_container);
		RecyclerView list = blacklist.findViewById(R.id.tag_recycler_view);
		View remove = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_button);
		remove.performClick();
		remove.performClick();
		assertEquals("[]", MainActivity.preferences.getString("Blacklist", ""));
	}

	@Test
	public void duplicateUnknownAndRetriedEntries() {
		// The duplicate check ignores case: "WOLF" matches the saved "wolf", and the field keeps
		// the text instead of being cleared.
		EditText field = enter(R.id.tag_container, "WOLF");
		assertEquals("WOLF is already in your tags", ShadowToast.getTextOfLatestToast());
		assertEquals("WOLF", field.getText().toString());

		enter(R.id.tag_container, "big cat");
		Site.waitFor(() -> MainActivity.tagList.size() == 2);
		// The space becomes an underscore, and the new tag goes to position 0.
		assertEquals("big_cat", MainActivity.tagList.get(0).getTagName());

		enter(R.id.blacklist_container, "no such tag");
		// The name is checked against the site; when it is not found, a toast says so, nothing is
		// added and refresh stays false.
		Site.waitFor(() -> "no_such_tag doesn't exist".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(MainActivity.blList.isEmpty());
		assertFalse(TagActivity.refresh);
	}

	@Test
	public void failedConnectionAsksToTryAgain() {
		// stop waits for running background tasks and closes the server, so the fetch for the new
		// tag cannot connect.
		site.stop();
		enter(R.id.tag_container, "canine");
		Site.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(MainActivity.domain + " took too long to respond. Please try again.",
				ShadowToast.getTextOfLatestToast());
		// The failed tag is not added, so only wolf remains.
		assertEquals(1, MainActivity.tagList.size());
	}
}
