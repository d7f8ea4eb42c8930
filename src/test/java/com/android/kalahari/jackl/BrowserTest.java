/*
 * Exercises the Browser tab, page 1 of MainActivity's ViewPager: its grid of posts, loading the
 * next page on scroll, refresh, searching from the toolbar, the effect of Wi-Fi and orientation,
 * and the unknown-term, empty-page and failed-connection cases. The helpers reach the grid through
 * the pager and read the address a post opens from the "URL" extra of the intent that a thumbnail
 * tap starts. The grid fills in asynchronously, so each step waits with Site.waitFor instead of
 * reading the views at once.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	@Rule
	public final Site site = new Site();

	/** The Browser tab's grid, once its first fetch has ended. */
	private static RecyclerView browser(MainActivity main) {
		ViewPager pager = main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// The Browser page is the pager's second child, which exists only once the pager has
		// created both pages.
		Site.waitFor(() -> pager.getChildCount() == 2);
		RecyclerView grid = pager.getChildAt(1).findViewById(R.id.recycler_view);
		// The first fetch ends in one of three ways: the adapter is set, the grid is hidden after
		// a failed connection, or a toast names an unknown term; waiting for any one lets every
		// test share this helper.
		Site.waitFor(() -> grid.getAdapter() != null || grid.getVisibility() == View.GONE
				|| ShadowToast.getLatestToast() != null);
		return grid;
	}

	private static String address(RecyclerView grid, int position) {
		// A holder exists only for a laid-out position, so the grid scrolls first and then waits
		// for it.
		grid.scrollToPosition(position);
		Site.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
		grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail).performClick();
		// getNextStartedActivity consumes the intent, so each call returns the one started by this
		// tap.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent.getStringExtra("URL");
	}

	@Test
	public void gridShowsNewestPostsAndLoadsTheNextPageOnScroll() throws Exception {
		Site.prefs(site.domain(), "[\"forest\"]");
		MainActivity main = Site.launchMain().get();
		RecyclerView grid = browser(main);
		// One page holds 75 posts, shown in 3 columns in portrait.
		assertEquals(75, grid.getAdapter().getItemCount());
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		TextView rating = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageText);
		assertEquals("12 E", rating.getText().toString());
		// Without Wi-Fi a post shows its preview, opened as the sample; an animated gif keeps its file.
		assertEquals("https://" + site.domain() + "/data/sample/8284.jpg", address(grid, 0));
		assertEquals("https://" + site.domain() + "/data/8279.gif", address(grid, 5));

		// Scrolling to the last cell, position 74, starts the fetch of page 2, which doubles the
		// count to 150.
		grid.scrollToPosition(74);
		Site.waitFor(() -> grid.getAdapter().getItemCount() == 150);
		// The blacklist leaves out the forest posts, 4001-8200, so page 2 holds the sky posts.
		assertEquals("https://" + site.domain() + "/data/sample/3991.jpg", address(grid, 93));

		// onRefresh is called on the fragment directly; it drops the loaded pages, so the count
		// falls back to 75 and the new post 8400 comes first.
		site.add("8400 q 1 png canine");
		for (Object fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof BrowserFragment) {
				((BrowserFragment) fragment).onRefresh();
			}
		}
		Site.waitFor(() -> grid.getAdapter().getItemCount() == 75);
		assertEquals("https://" + site.domain() + "/data/sample/8400.png", address(grid, 0));
	}

	@Test
	public void searchFromTheToolbarShowsTheTermsPostsOnTheBrowserTab() {
		Site.prefs(site.domain(), "[\"night\"]");
		MainActivity main = Site.launchMain().get();
		ViewPager pager = main.findViewById(R.id.pager);
		// Waits until the Browser grid has loaded while the pager stays on tab 0.
		Site.waitFor(() -> ((RecyclerView) pager.getChildAt(1).findViewById(R.id.recycler_view)).getAdapter() != null);
		assertEquals(0, pager.getCurrentItem());
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		MenuItem search = menu.findItem(R.id.search);
		// The search action both returns true and moves the pager to the Browser tab.
		assertTrue(menu.performIdentifierAction(R.id.search, 0));
		assertEquals(1, pager.getCurrentItem());

		TextView query = ((SearchView) search.getActionView()).findViewById(R.id.search_src_text);
		query.setText("wolf");
		// Submitting through the IME search action reloads the grid with the term's posts, 40 of
		// them for "wolf".
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		RecyclerView grid = pager.getChildAt(1).findViewById(R.id.recycler_view);
		Site.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 40);
		assertEquals("https://" + site.domain() + "/data/sample/8240.jpg", address(grid, 0));
	}

	@Test
	public void wifiShowsFullFilesAndLandscapeFiveColumnsWithoutActionBar() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network makes a post open its full file, /data/8284.jpg, instead of
		// the sample address used elsewhere.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Site.prefs(site.domain(), "[]");
		// The landscape qualifier is set before launch so the grid is created with 5 columns.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<MainActivity> controller = Site.launchMain();
		RecyclerView grid = browser(controller.get());
		assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		assertEquals("https://" + site.domain() + "/data/8284.jpg", address(grid, 0));

		// A configuration change while in landscape hides the action bar; changing back to
		// portrait shows it again.
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources()
				.getConfiguration()));
		assertFalse(controller.get().getSupportActionBar().isShowing());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources()
				.getConfiguration()));
		assertTrue(controller.get().getSupportActionBar().isShowing());
	}

	@Test
	public void unknownTermGivesToastAndRemovesTheFooter() {
		Site.prefs(site.domain(), "[]");
		// searchTerm is static and read when the Browser tab first fetches, so it must be set
		// before launch.
		BrowserFragment.searchTerm = "nosuchtag";
		ActivityController<MainActivity> controller = Site.launchMain();
		RecyclerView grid = browser(controller.get());
		assertEquals("nosuchtag doesn't exist", ShadowToast.getTextOfLatestToast());
		// An unknown term may leave no adapter or an empty one; either counts as zero cells, with
		// no footer left.
		assertEquals(0, grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount());
	}

	@Test
	public void emptyLaterPageRemovesOnlyTheFooter() throws Exception {
		// Exactly 75 posts fill page 1, so the page fetched on scroll is empty.
		site.serve("1-75 s 1 jpg sky");
		Site.prefs(site.domain(), "[]");
		RecyclerView grid = browser(Site.launchMain().get());
		grid.scrollToPosition(74);
		Site.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(75, grid.getAdapter().getItemCount());
		// View type 0 at position 74 shows the last cell is a post again rather than the loading
		// footer, and the count stays 75.
		assertEquals(0, grid.getAdapter().getItemViewType(74));
		assertEquals("https://" + site.domain() + "/data/sample/75.jpg", address(grid, 0));
	}

	@Test
	public void failedConnectionHidesTheGrid() {
		// Nothing listens on port 1 of localhost, so the connection fails and the grid is hidden.
		Site.prefs("localhost:1", "[]");
		RecyclerView grid = browser(Site.launchMain().get());
		assertEquals(View.GONE, grid.getVisibility());
	}
}
