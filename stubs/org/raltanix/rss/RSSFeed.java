// Stand-in for the org.raltanix.rss library (not served by any registry): a parsed RSS 2.0 feed,
// as read by RSSReader.
package org.raltanix.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

	private final List<RSSItem> items = new ArrayList<RSSItem>();

	void addItem(RSSItem item) {
		items.add(item);
	}

	public List<RSSItem> getItems() {
		return items;
	}
}
