/*
 * The static show overloads all pass through the six-argument one. It configures the dialog, shows
 * it, and only then records it in one static slot. dismissDialog reads that slot, so only the
 * latest dialog can be closed through it; any earlier dialog is forgotten once a newer one is
 * shown.
 */
package com.caltavik.android.core.tabs.widgets;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The framework progress dialog, remembering the last one shown so that code that did not keep
 * the reference can close it with dismissDialog().
 */
public class ProgressDialog extends android.app.ProgressDialog {

	private static ProgressDialog current;

	public ProgressDialog(Context context) {
		super(context);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false, false, null);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		current = dialog;
		return dialog;
	}

	/**
	 * Closes the dialog shown last, if it is still open.
	 */
	public static void dismissDialog() {
		if (current != null && current.isShowing()) {
			current.dismiss();
		}
		// The slot is cleared even when the dialog was already closed, so a second call does
		// nothing.
		current = null;
	}
}
