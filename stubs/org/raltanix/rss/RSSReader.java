// Stand-in for the org.raltanix.rss library (not served by any registry): reads an RSS 2.0 feed
// with SAX. Per item it keeps title, link, description, pubDate (RFC 822), Media RSS thumbnails
// and the text of each child element named in the custom tags.
package org.raltanix.rss;

import android.net.Uri;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

public class RSSReader {

	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
	private static final String[] DATE_FORMATS = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z" };

	private final List<String> customTags;

	public RSSReader(List<String> customTags) {
		this.customTags = customTags;
	}

	public RSSFeed load(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	public RSSFeed parse(InputStream in) throws Exception {
		final RSSFeed feed = new RSSFeed();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
			private RSSItem item;
			private final StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				text.setLength(0);
				if ("item".equals(localName) && uri.length() == 0) {
					item = new RSSItem();
				} else if (item != null && MEDIA_NS.equals(uri) && "thumbnail".equals(localName)
						&& attrs.getValue("url") != null) {
					item.thumbnails.add(new MediaThumbnail(Uri.parse(attrs.getValue("url"))));
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (item == null) {
					return;
				}
				String value = text.toString().trim();
				if (uri.length() == 0) {
					if ("item".equals(localName)) {
						feed.addItem(item);
						item = null;
						return;
					} else if ("title".equals(localName)) {
						item.title = value;
					} else if ("link".equals(localName)) {
						item.link = Uri.parse(value);
					} else if ("description".equals(localName)) {
						item.description = value;
					} else if ("pubDate".equals(localName)) {
						item.pubDate = parseDate(value);
					}
				}
				if (customTags != null && customTags.contains(localName)) {
					item.customTags.put(localName, value);
				}
				text.setLength(0);
			}
		});
		return feed;
	}

	private static Date parseDate(String value) {
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(value);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
