/*
 * Tests the Notifier tab's cards, built from MainActivity.tagList: each NotifierObject keeps its
 * four newest post ids in slots 0 to 3 and the newest notified id in slot 4. Cards are sorted by
 * tag name, a swipe refresh marks only posts newer than slot 4, tags in "NotifyList" are fetched
 * again on resume, and a fetch that ends after its card was rebound must leave that card alone.
 * NATIVE graphics mode draws real bitmaps so a thumbnail's pixel can be read.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotifierTest {
	@Rule
	public final Site site = new Site();

	private static View card(RecyclerView cards, int position) {
		return cards.findViewHolderForAdapterPosition(position).itemView;
	}

	private static int background(View card, int thumbnail) {
		// Thumbnail backgrounds are read as ColorDrawables; any other background fails the cast.
		return ((ColorDrawable) card.findViewById(thumbnail).getBackground()).getColor();
	}

	@Test
	public void cardsShowTheNewestPostsOfEachTagSorted() {
		Site.prefs(site.domain(), "[\"night\"]", "wolf", "Canine");
		MainActivity main = Site.launchMain().get();
		RecyclerView cards = main.findViewById(R.id.recycler_view);
		assertEquals(View.GONE, main.findViewById(R.id.instuctions).getVisibility());
		// Waits until wolf's fourth slot is filled and both cards are laid out.
		Site.waitFor(() -> MainActivity.tagList.get(1).getImageIds()[3] != 0 && cards.getChildCount() == 2);

		assertEquals("Canine", ((TextView) card(cards, 0).findViewById(R.id.tag_name)).getText().toString());
		assertEquals("wolf", ((TextView) card(cards, 1).findViewById(R.id.tag_name)).getText().toString());
		// Canine's four newest posts are 8280 to 8277; the first fetch also stores 8280 in slot 4
		// as already seen.
		assertEquals("[8280, 8279, 8278, 8277, 8280]", Arrays.toString(MainActivity.tagList.get(0).getImageIds()));
		// The blacklist leaves out wolf's newest post, 8284.
		assertEquals(8240, MainActivity.tagList.get(1).getImageIds()[0]);

		// The .swf post shows the flash icon, a solid red placeholder.
		ImageView flash = card(cards, 0).findViewById(R.id.thumbnail_1);
		Site.waitFor(() -> flash.getDrawable() instanceof BitmapDrawable);
		assertEquals(0xFFCC2020, ((BitmapDrawable) flash.getDrawable()).getBitmap().getPixel(2, 2));

		card(cards, 1).findViewById(R.id.tag_name).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A tag name opens the site's search with each blacklisted tag prefixed by '-' and joined
		// to the tag by %20.
		assertEquals("https://" + site.domain() + "/post/index/1/-night%20wolf", view.getDataString());

		card(cards, 0).findViewById(R.id.thumbnail_2).performClick();
		Intent image = shadowOf(main).getNextStartedActivity();
		assertEquals(FullscreenImageActivity.class.getName(), image.getComponent().getClassName());
		// The gif keeps its full file address rather than a sample, and the link is the post's
		// page.
		assertEquals("https://" + site.domain() + "/data/8279.gif", image.getStringExtra("URL"));
		assertEquals("https://" + site.domain() + "/post/show/8279/canine-animated", image.getStringExtra("LINK"));
	}

	@Test
	public void swipeFetchesAgainAndHighlightsOnlyNewerPosts() throws Exception {
		Site.prefs(site.domain(), "[]", "canine");
		MainActivity main = Site.launchMain().get();
		RecyclerView cards = main.findViewById(R.id.recycler_view);
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[0] == 8280 && cards.getChildCount() == 1);

		// Post 8290 is newer than slot 4, 8280, so after the refresh only the first thumbnail gets
		// the accent background; older posts stay transparent.
		site.add("8290 s 1 png canine puppy");
		for (Object fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof NotifierFragment) {
				((NotifierFragment) fragment).onRefresh();
			}
		}
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[0] == 8290
				&& background(card(cards, 0), R.id.thumbnail_1) != Color.TRANSPARENT);
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(ContextCompat.getColor(context, R.color.colorAccent), background(card(cards, 0), R.id.thumbnail_1));
		assertEquals(Color.TRANSPARENT, background(card(cards, 0), R.id.thumbnail_2));
	}

	@Test
	public void tagsInTheNotifyListAreFetchedAgainOnResume() throws Exception {
		Site.prefs(site.domain(), "[]", "wolf");
		ActivityController<MainActivity> controller = Site.launchMain();
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[0] == 8284);

		controller.pause().stop();
		site.add("8300 s 1 jpg wolf");
		// Writes NotifyList as the background service would; resuming must then fetch wolf again
		// and pick up 8300.
		MainActivity.preferences.edit().putString("NotifyList", "[\"wolf\"]").commit();
		controller.restart().resume();
		Site.waitFor(() -> MainActivity.tagList.get(0).getImageIds()[0] == 8300);
	}

	@Test
	public void aFetchEndingAfterItsCardWasReusedLeavesThatCardAlone() {
		Site.prefs(site.domain(), "[]");
		MainActivity main = Site.launchMain().get();
		String fox = "https://" + site.domain() + "/data/8270.png";
		// The adapter is built by hand: wolf with empty arrays to fetch, fox with four fixed
		// addresses.
		List<NotifierObject> tags = Arrays.asList(new NotifierObject("wolf", new String[4], new String[4], new int[5]),
				new NotifierObject("fox", new String[]{fox, fox, fox, fox}, new String[]{fox, fox, fox, fox}, new int[5]));
		NotifierAdapter adapter = new NotifierAdapter(tags);
		// The activity's recycler view serves as parent so the card inflates with proper layout
		// params.
		NotifierAdapter.ViewHolder holder = adapter.onCreateViewHolder(main.findViewById(R.id.recycler_view), 0);
		// The card starts wolf's fetch, and is bound to fox while the fetch runs.
		adapter.onBindViewHolder(holder, 0);
		adapter.onBindViewHolder(holder, 1);
		// Stopping the site and idling lets wolf's fetch finish while the holder is already bound
		// to fox.
		site.stop();
		ShadowLooper.idleMainLooper();
		// The fetch still stores its result in wolf's object, 8284 in slot 0.
		assertEquals(8284, tags.get(0).getImageIds()[0]);
		holder.itemView.findViewById(R.id.thumbnail_1).performClick();
		// The card keeps fox's addresses, so its first thumbnail opens fox's image.
		assertEquals(fox, shadowOf(main).getNextStartedActivity().getStringExtra("URL"));
	}

	@Test
	public void instructionsShowWithoutTags() {
		Site.prefs(site.domain(), "[]");
		MainActivity main = Site.launchMain().get();
		// With no saved tags the instructions stay visible.
		assertEquals(View.VISIBLE, main.findViewById(R.id.instuctions).getVisibility());
		assertTrue(MainActivity.tagList.isEmpty());
	}
}
