// Stand-in for dd-plist's com.dd.plist.PropertyListParser: reads XML property lists only
// (dict, array, string, integer, real, true/false, date, data) through javax.xml DOM.
// The DOCTYPE's DTD is never fetched.
package com.dd.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class PropertyListParser {

	public static NSObject parse(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Only XML is read in this stub, unlike dd-plist, whose parse also detects and reads binary
	 * and ASCII property lists.
	 */
	public static NSObject parse(InputStream in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Element root = builder.parse(in).getDocumentElement();
		return read(root.getTagName().equals("plist") ? elements(root).get(0) : root);
	}

	private static List<Element> elements(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) list.add((Element) n);
		return list;
	}

	private static NSObject read(Element e) {
		String tag = e.getTagName();
		List<Element> kids = elements(e);
		if (tag.equals("dict")) {
			NSDictionary d = new NSDictionary();
			for (int i = 0; i + 1 < kids.size(); i += 2)
				d.map.put(kids.get(i).getTextContent(), read(kids.get(i + 1)));
			return d;
		}
		if (tag.equals("array")) {
			NSObject[] a = new NSObject[kids.size()];
			for (int i = 0; i < a.length; i++) a[i] = read(kids.get(i));
			return new NSArray(a);
		}
		if (tag.equals("true") || tag.equals("false")) return new NSObject(tag, tag);
		String text = e.getTextContent();
		// Leaves stay plain NSObject text here, unlike dd-plist, which builds NSString, NSNumber,
		// NSDate or NSData.
		return new NSObject(tag, tag.equals("string") ? text : text.trim());
	}
}
