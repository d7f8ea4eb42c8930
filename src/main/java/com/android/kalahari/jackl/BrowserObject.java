package com.android.kalahari.jackl;

import android.text.Spannable;

/**
 * One post in the Browser grid: the image address to show, the post's page and its coloured
 * rating text.
 */
public class BrowserObject {

	private String imageAddress;
	private String imageLink;
	private Spannable rating;

	BrowserObject(String imageAddress, String imageLink, Spannable rating) {
		this.imageAddress = imageAddress;
		this.imageLink = imageLink;
		this.rating = rating;
	}

	public String getImageAddress() {
		return imageAddress;
	}

	public String getImageLink() {
		return imageLink;
	}

	public Spannable getRating() {
		return rating;
	}
}
