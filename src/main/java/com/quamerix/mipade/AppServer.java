package com.quamerix.mipade;

import android.content.Context;
import android.util.Log;

import eu.alnerio.android.os.VoidReaderAsyncTask;

import java.net.ConnectException;
import java.net.URLEncoder;

/**
 * Reports this device's push token to the web service (action registerDevice).
 */
public class AppServer {
	private Context context;

	private AppServer(Context context) {
		this.context = context;
	}

	public static AppServer factory(Context context) {
		return new AppServer(context);
	}

	/**
	 * Sent in the background; when offline the token is not reported.
	 */
	public void register(String token) {
		VoidReaderAsyncTask.Spec spec = new VoidReaderAsyncTask.Spec();
		spec.url = AppMipade.getWebServiceURL(context) + "&action=registerDevice&token=" + URLEncoder.encode(token);
		try {
			new VoidReaderAsyncTask().executeOnline(context, spec);
		} catch (ConnectException e) {
			Log.w(AppServer.class.getName(), "register: " + e.getMessage());
		}
	}
}
