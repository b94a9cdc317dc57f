package com.quamerix.mipade;

import android.content.Context;

/**
 * Addresses of the app's web service, built from the kServiceRoot and kClient settings. Both end
 * in a query string, so callers append "&action=...".
 */
public class AppMipade {

	public static String getWebServiceURL(Context context) {
		return getWebServiceURL(context.getString(R.string.kServiceRoot) + "/ws", context);
	}

	public static String getWebServiceURL(String serviceUrl, Context context) {
		return serviceUrl + "?client=" + context.getString(R.string.kClient);
	}
}
