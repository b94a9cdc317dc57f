// Stand-in for dd-plist's com.dd.plist.NSArray: an <array> of an XML property list.
// toString() writes the whole XML plist document, which PropertyListParser reads back.
package com.dd.plist;

public class NSArray extends NSObject {

	private final NSObject[] array;

	/**
	 * Package-private here; dd-plist's constructors are public.
	 */
	NSArray(NSObject[] array) {
		super("array", null);
		this.array = array;
	}

	public NSObject[] getArray() {
		return array;
	}

	public int count() {
		return array.length;
	}

	public NSObject objectAtIndex(int i) {
		return array[i];
	}

	@Override
	void toXML(StringBuilder sb, String indent) {
		sb.append(indent).append("<array>\n");
		for (NSObject o : array) o.toXML(sb, indent + "\t");
		sb.append(indent).append("</array>\n");
	}
}
