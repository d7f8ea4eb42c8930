/*
 * Robolectric tests of Util's URL text for a tag search and of its coloured rating text.
 */
package com.android.kalahari.jackl;

import static org.junit.Assert.assertEquals;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void urlPutsBlacklistFirstAndEncodesSpacesAndSlashes() {
		assertEquals("-gore%20-big cat%20big%20cat", Util.getUrlReadable("Big Cat", Arrays.asList("gore", "big cat")));
		// "AC/DC" is lower-cased and its slash comes out as "%25-2F", which is "%-2F" with its
		// percent sign encoded.
		assertEquals("ac%25-2Fdc", Util.getUrlReadable("AC/DC", null));
	}

	private static int colour(String score) {
		Spannable rating = Util.formatRating(score);
		ForegroundColorSpan[] spans = rating.getSpans(0, rating.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		// The single span starts at the last character, so only the rating letter is coloured; "7
		// x" gets no span at all.
		assertEquals(rating.length() - 1, rating.getSpanStart(spans[0]));
		return spans[0].getForegroundColor();
	}

	@Test
	public void ratingIsCutAfterItsLetterAndColouredByIt() {
		assertEquals("Rating: S", Util.formatRating("Rating: Safe").toString());
		assertEquals(0xFF00FF00, colour("12 S"));
		assertEquals(0xFFFFFF00, colour("3 Q"));
		assertEquals(0xFFFF0000, colour("-1 E"));
		assertEquals(0, Util.formatRating("7 x").getSpans(0, 3, ForegroundColorSpan.class).length);
	}
}
