// Stand-in for RadaeePDF's com.radaee.pdf.Global (commercial native PDF SDK): activates nothing.
package com.radaee.pdf;

import android.app.Activity;
import android.content.Context;

public class Global {
	public static int rectColor;

	/** No licence is activated: always false. */
	public static boolean Init(Context ctx) {
		return false;
	}

	/** The licence data is ignored and nothing is activated: always false. */
	public static boolean Init(Activity act, int licenseType, String company, String mail, String serial) {
		return false;
	}
}
