/*
 * Stand-in for android-rss's RSSFeed, which no registry serves: the items of a feed.
 */
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
	private final List<RSSItem> items = new ArrayList<RSSItem>();

	public List<RSSItem> getItems() {
		return items;
	}
}
