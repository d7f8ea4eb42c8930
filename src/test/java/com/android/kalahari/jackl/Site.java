package com.android.kalahari.jackl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import com.sun.net.httpserver.HttpsServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.SiteStandIn;

/** Starts the site stand-in of stubs/ around a test, and waits for the app's background work. */
final class Site extends ExternalResource {
	HttpsServer server;
	Path data;

	/** Serves a copy of stubs/posts.txt; the app's static search term starts empty. */
	@Override
	protected void before() throws Exception {
		BrowserFragment.searchTerm = "";
		data = Files.createTempFile("posts", ".txt");
		Files.copy(Paths.get("stubs/posts.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		server = SiteStandIn.start(0, data, Paths.get("stubs/localhost.p12"));
	}

	@Override
	protected void after() {
		stop();
	}

	/** Serves these posts instead. */
	void serve(String... posts) throws Exception {
		Files.write(data, Arrays.asList(posts));
	}

	/** Adds a post to the data file; the next fetch sees it. */
	void add(String post) throws Exception {
		Files.write(data, Arrays.asList(post), StandardOpenOption.APPEND);
	}

	String domain() {
		return "localhost:" + server.getAddress().getPort();
	}

	/** Lets the app's background tasks end first, so that none of them runs into the next test. */
	void stop() {
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		server.stop(0);
		Glide.tearDown();
	}

	/** Stores what a later launch reads: the domain, the blacklist JSON and the saved tags. */
	static void prefs(String domain, String blacklist, String... tags) {
		List<NotifierObject> tagList = new ArrayList<>();
		for (String tag : tags) {
			tagList.add(new NotifierObject(tag, new String[4], new String[4], new int[5]));
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("jacklPrefs", Context.MODE_PRIVATE).edit()
				.putString("pref_domain", domain).putBoolean("first_launch", false)
				.putString("TagObjects", new Gson().toJson(tagList)).putString("Blacklist", blacklist).commit();
	}

	/** Launches MainActivity as SplashActivity does on a later launch, and shows it. */
	static ActivityController<MainActivity> launchMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent main = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup().visible();
	}

	/** Runs the main looper until the condition holds, for up to 20 seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}
}
