package com.quamerix.mipade.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple alert dialogs with an OK button.
 */
public class AlertUtils {
	private Context context;

	public AlertUtils(Context context) {
		this.context = context;
	}

	public void alert(int titleId, int messageId) {
		alert(titleId, messageId, null);
	}

	public void alert(int titleId, int messageId, DialogInterface.OnClickListener listener) {
		alert(context.getString(titleId), context.getString(messageId), listener);
	}

	public void alert(String title, String message) {
		alert(title, message, null);
	}

	private void alert(String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.show();
	}

	public void alertNoInternet() {
		alert("No Internet connection", "Please check your connection and try again.");
	}

	/**
	 * The listener gets BUTTON_POSITIVE for "Retry" and BUTTON_NEGATIVE for cancel.
	 */
	public void alertNoInternet(DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
			.setTitle("No Internet connection")
			.setMessage("Please check your connection and try again.")
			.setPositiveButton("Retry", listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.show();
	}
}
