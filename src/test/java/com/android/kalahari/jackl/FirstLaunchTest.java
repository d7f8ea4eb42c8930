/*
 * Follows a first launch: old "savedTagList" and "savedBlacklist" string sets are seeded,
 * SplashActivity asks for the domain, and its done button stores it, clears "first_launch" and
 * starts MainActivity, which must show the imported tags sorted and the blacklist decoded. A
 * second SplashActivity, built afterwards, then skips the domain screen and goes straight to
 * MainActivity.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
	@Rule
	public final Site site = new Site();

	@Test
	public void firstLaunchImportsOldTagsAsksForDomainAndOpensMainActivity() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("savedTagList", Context.MODE_PRIVATE).edit()
				.putStringSet("tags", new HashSet<>(Arrays.asList("big%20cat*12", "wolf*3", "no star"))).apply();
		context.getSharedPreferences("savedBlacklist", Context.MODE_PRIVATE).edit()
				.putStringSet("tags", new HashSet<>(Arrays.asList("dark%20night"))).apply();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		EditText domain = splash.findViewById(R.id.set_domain);
		// The field starts filled with e926.net and is replaced by the test site's domain before
		// done is tapped.
		assertEquals("e926.net", domain.getText().toString());
		domain.setText(site.domain());
		splash.findViewById(R.id.done).performClick();

		SharedPreferences prefs = context.getSharedPreferences("jacklPrefs", Context.MODE_PRIVATE);
		assertEquals(site.domain(), prefs.getString("pref_domain", null));
		assertFalse(prefs.getBoolean("first_launch", true));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// MainActivity is built from the intent SplashActivity started, so it gets the same extras
		// a real launch would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabLayout tabs = main.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Notifier", tabs.getTabAt(0).getText());
		assertEquals("Browser", tabs.getTabAt(1).getText());
		// Imported without the entry that has no '*', and sorted; wolf's posts come from the site.
		Site.waitFor(() -> MainActivity.tagList.size() == 2 && MainActivity.tagList.get(1).getImageIds()[0] == 8284);
		assertEquals("big cat", MainActivity.tagList.get(0).getTagName());
		assertEquals("wolf", MainActivity.tagList.get(1).getTagName());
		assertEquals(Arrays.asList("dark night"), MainActivity.blList);
		RecyclerView cards = main.findViewById(R.id.recycler_view);
		// Both cards must be laid out before the first card's name can be read.
		Site.waitFor(() -> cards.getChildCount() == 2);
		assertEquals("big cat", ((TextView) cards.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());

		// A later launch goes straight on.
		SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// first_launch is now false, so the domain layout is never shown and set_domain is not
		// found.
		assertNull(later.findViewById(R.id.set_domain));
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}
}
