/*
 * Static helpers with no state: building a search path from a tag and a blacklist, colouring a
 * rating letter, and checking for a Wi-Fi connection.
 */
package com.android.kalahari.jackl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.List;

public class Util {
	/**
	 * Each blacklisted entry is added as given, with a '-' before it and %20 after it, then the
	 * lowercased tag with spaces as %20 and slashes escaped; ["a", "b"] with "Red Fox" gives
	 * "-a%20-b%20red%20fox". A null blacklist gives only the tag.
	 */
	public static String getUrlReadable(String tag, List<String> blacklist) {
		StringBuilder tagUrl = new StringBuilder();
		if (blacklist != null) {
			for (String s : blacklist) {
				tagUrl.append("-").append(s).append("%20");
			}
		}
		tagUrl.append(tag.toLowerCase().replace(" ", "%20").replace("/", "%25-2F"));
		return tagUrl.toString();
	}

	public static Spannable formatRating(String rating) {
		String striped = rating;
		// Each of S, Q and E in turn cuts the text just after its first occurrence, so "Rating:
		// Safe" becomes "Rating: S". Only capital letters count.
		for (char c : new char[]{ 'S', 'Q', 'E' }) {
			if (striped.indexOf(c) != -1)
				striped = striped.substring(0, striped.indexOf(c) + 1);
		}
		Spannable spannable = new SpannableString(striped);
		// The input must be non-empty, since its last character is read; only that character is
		// coloured, and any other ending gets no colour.
		switch (striped.charAt(striped.length() - 1)) {
			case 'S':
				spannable.setSpan(new ForegroundColorSpan(0xFF00FF00), striped.length() - 1, striped
						.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;
			case 'Q':
				spannable.setSpan(new ForegroundColorSpan(0xFFFFFF00), striped.length() - 1, striped
						.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;
			case 'E':
				spannable.setSpan(new ForegroundColorSpan(0xFFFF0000), striped.length() - 1, striped
						.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;
		}
		return new SpannableString(spannable);
	}

	public static boolean hasWIFIConnection(Context c) {
		NetworkInfo networkInfo;
		ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context
				.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getActiveNetworkInfo();
		}
		else {
			networkInfo = null;
		}

		// False when there is no connectivity service or no active network, and true only when the
		// active network is Wi-Fi.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
