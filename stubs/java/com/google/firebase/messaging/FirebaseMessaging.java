// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (no push
// service here): getToken gives a token made on the device (a random UUID, one per process) and
// subscribeToTopic succeeds. Both return completed play-services-tasks Tasks, whose listeners run
// on the main thread.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	/**
	 * Changes each run, unlike Firebase's persisted token.
	 */
	private final String token = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<String> getToken() {
		return Tasks.forResult(token);
	}

	public Task<Void> subscribeToTopic(String topic) {
		return Tasks.forResult(null);
	}
}
