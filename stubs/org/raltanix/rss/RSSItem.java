// Stand-in for the org.raltanix.rss library (not served by any registry): one <item> of an RSS 2.0
// feed, with the text of the custom tags the reader was asked for.
package org.raltanix.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSItem {

	String title;
	Uri link;
	String description;
	Date pubDate;
	final List<MediaThumbnail> thumbnails = new ArrayList<MediaThumbnail>();
	final Map<String, String> customTags = new HashMap<String, String>();

	public String getTitle() {
		return title;
	}

	public Uri getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public List<MediaThumbnail> getThumbnails() {
		return thumbnails;
	}

	/** Text of the item's child element of that name, or null when absent or not asked for. */
	public String getCustomTag(String name) {
		return customTags.get(name);
	}
}
