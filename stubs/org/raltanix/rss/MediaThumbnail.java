// Stand-in for the org.raltanix.rss library (not served by any registry): a Media RSS
// <media:thumbnail> of an item.
package org.raltanix.rss;

import android.net.Uri;

public class MediaThumbnail {

	private final Uri url;

	MediaThumbnail(Uri url) {
		this.url = url;
	}

	public Uri getUrl() {
		return url;
	}
}
