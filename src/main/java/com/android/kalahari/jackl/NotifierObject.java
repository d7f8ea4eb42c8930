package com.android.kalahari.jackl;

/**
 * One saved tag: its name, the addresses and post links of its four newest posts, and five post
 * ids (slots 0-3 for those posts, slot 4 for the newest id already notified). Stored as JSON in
 * "TagObjects".
 */
public class NotifierObject {

	private String tagName;
	private String[] imageAddresses;
	private String[] imageLinks;
	private int[] imageIds;

	NotifierObject(String tagName, String[] imageAddresses, String[] imageLinks, int[] imageIds) {
		this.tagName = tagName;
		this.imageAddresses = imageAddresses;
		this.imageLinks = imageLinks;
		this.imageIds = imageIds;
	}

	public String getTagName() {
		return tagName;
	}

	public String[] getImageAddresses() {
		return imageAddresses;
	}

	public void setImageAddresses(String[] imageAddresses) {
		this.imageAddresses = imageAddresses;
	}

	public String[] getImageLinks() {
		return imageLinks;
	}

	public void setImageLinks(String[] imageLinks) {
		this.imageLinks = imageLinks;
	}

	public int[] getImageIds() {
		return imageIds;
	}
}
