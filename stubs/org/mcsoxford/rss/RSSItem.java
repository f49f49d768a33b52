/*
 * Stand-in for android-rss's RSSItem, which no registry serves: the title and link of an item.
 */
package org.mcsoxford.rss;

import android.net.Uri;

public class RSSItem {
	private final String title;
	private final Uri link;

	RSSItem(String title, Uri link) {
		this.title = title;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public Uri getLink() {
		return link;
	}
}
