// Stand-in for Firebase's com.google.firebase.FirebaseApp (not available here): initializeApp
// sets nothing up, as the push stand-in (FirebaseMessaging) needs no configuration.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static final FirebaseApp INSTANCE = new FirebaseApp();

	public static FirebaseApp initializeApp(Context context) {
		return INSTANCE;
	}
}
