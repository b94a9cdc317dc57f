// Stand-in for dd-plist's com.dd.plist.NSDictionary, as the app uses it: a <dict> of an XML
// property list, with put(String, String) and getString(key) (the text of the entry, or null when
// absent; numbers and booleans give their text).
package com.dd.plist;

import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary extends NSObject {

	final Map<String, NSObject> map = new LinkedHashMap<>();

	public NSDictionary() {
		super("dict", null);
	}

	public void put(String key, String value) {
		map.put(key, new NSObject("string", value));
	}

	public String getString(String key) {
		NSObject o = map.get(key);
		return o == null ? null : o.text;
	}

	@Override
	void toXML(StringBuilder sb, String indent) {
		sb.append(indent).append("<dict>\n");
		for (Map.Entry<String, NSObject> e : map.entrySet()) {
			sb.append(indent).append("\t<key>").append(escape(e.getKey())).append("</key>\n");
			e.getValue().toXML(sb, indent + "\t");
		}
		sb.append(indent).append("</dict>\n");
	}
}
