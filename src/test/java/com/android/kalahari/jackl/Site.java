package com.android.kalahari.jackl;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.SiteStandIn;

/** Starts the site stand-in of stubs/ for a test, and waits for the app's background work. */
final class Site {
	final HttpsServer server;
	final Path data;

	/** With no posts given it serves stubs/posts.txt; else a data file of its own. */
	Site(String... posts) throws Exception {
		if (posts.length == 0) {
			data = Paths.get("stubs/posts.txt");
		} else {
			data = Files.createTempFile("posts", ".txt");
			Files.write(data, Arrays.asList(posts));
		}
		server = SiteStandIn.start(0, data, Paths.get("stubs/localhost.p12"));
	}

	String domain() {
		return "localhost:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	/** Runs the main looper until the condition holds, for up to 20 seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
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
