// Stand-in for dd-plist's com.dd.plist.NSObject (the dd-plist build the app was written against
// cannot be had here). A leaf value of an XML property list: string, integer, real, true/false,
// date or data, kept as its element name and text. NSDictionary and NSArray extend it.
package com.dd.plist;

public class NSObject {

	final String type;
	final String text;

	NSObject(String type, String text) {
		this.type = type;
		this.text = text;
	}

	/** The leaf's text; a dictionary or array gives a whole XML property list document. */
	@Override
	public String toString() {
		if (text != null) return text;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n");
		toXML(sb, "");
		return sb.append("</plist>\n").toString();
	}

	void toXML(StringBuilder sb, String indent) {
		if (type.equals("true") || type.equals("false"))
			sb.append(indent).append('<').append(type).append("/>\n");
		else
			sb.append(indent).append('<').append(type).append('>').append(escape(text))
					.append("</").append(type).append(">\n");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
