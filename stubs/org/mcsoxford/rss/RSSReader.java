/*
 * Stand-in for android-rss (org.mcsoxford.rss), which no registry serves: fetches a feed over
 * HTTP and reads the title and link of each RSS 2.0 item. A failed fetch or parse throws.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RSSReader {

	/**
	 * The library throws RSSReaderException or RSSFault here; this stub throws IOException.
	 */
	public RSSFeed load(String uri) throws IOException {
		InputStream input = new URL(uri).openStream();
		try {
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
					.getElementsByTagName("item");
			RSSFeed feed = new RSSFeed();
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				feed.getItems().add(new RSSItem(text(item, "title"), Uri.parse(text(item, "link"))));
			}
			return feed;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("not an RSS feed: " + uri, e);
		} finally {
			input.close();
		}
	}

	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
