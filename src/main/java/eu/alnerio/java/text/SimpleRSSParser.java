package eu.alnerio.java.text;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple RSS feed parser. Only a subset of RSS 2.0 is supported. (RSS items:
 * title, description, link, pubDate)
 * 
 */
public class SimpleRSSParser {

	public static class RSSItem {
		public String title;
		public int title_hash;
		public String description;
		public String link;
		public Date date;
	}

	public static class RSSItems extends ArrayList<RSSItem> {
		private static final long serialVersionUID = 5766409050752493885L;
	}

	/**
	 * Returns the items parsed before the first one that lacks a title, description or link.
	 */
	public static RSSItems parse( Document doc ) {
		RSSItems items = new RSSItems();

		try {
			NodeList nodes = doc.getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++) {
				// Only direct children of each item are scanned, in document order; a repeated
				// title or description keeps the last one.
				Node child = nodes.item(i).getFirstChild();

				RSSItem item = new RSSItem();
				while (child != null) {
					final String childName = child.getNodeName();

					if (childName.equals("title")) {
						item.title = child.getTextContent();
						item.title_hash = item.title.hashCode();
					} else if (childName.equals("description")) {
						String str = child.getTextContent();
						int strLen = str.length();
						// Strips a literal CDATA wrapper left as text, e.g. "<![CDATA[hi]]>" (14
						// chars) becomes substring(9, 11) = "hi".
						if (str.startsWith("<![CDATA[") && str.endsWith("]]>"))
							item.description = str.substring("<![CDATA[".length(), strLen-3);
						else
							item.description = str;
					} else if (childName.equals("linkAndroid")) {
						item.link = child.getTextContent();
					} else if (childName.equals("link")) {
						// "linkAndroid" takes precedence over a plain "link"
						if (item.link == null || item.link.equals("")) {
							item.link = child.getTextContent();
						}
					} else if (childName.equals("pubDate")) {
						// The deprecated Date(String) constructor accepts RFC 822 style dates but
						// throws IllegalArgumentException on other formats; such a date is left
						// unset, as a missing one.
						try {
							item.date = new Date(child.getTextContent());
						} catch (IllegalArgumentException e) {
							// date left unset
						}
					}

					child = child.getNextSibling();
				}

				if (item.title == null) {
					throw new DOMException(DOMException.NOT_FOUND_ERR,
							"Title missing for an RSS item");
				}
				if (item.description == null) {
					throw new DOMException(DOMException.NOT_FOUND_ERR,
							"Description missing for an RSS item");
				}
				if (item.link == null) {
					throw new DOMException(DOMException.NOT_FOUND_ERR,
							"Link missing for an RSS item");
				}

				items.add(item);
			}
		} catch (DOMException e) {
			// Any missing title, description or link aborts the whole loop, so the caller gets
			// only the items before the bad one, with no error.
			e.printStackTrace();
		}

		return items;
	}
}
