/*
 * Builds a long toast whose whole view is a TextView holding the message, with the icon drawn at
 * its intrinsic size on the left, where the tests find it at index 0 of the compound drawables.
 */
package com.zaldanex.quran.util;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a toast with an icon beside its message.
 */
public class ToastNotification {

	private Context context;

	public ToastNotification(Context context) {
		this.context = context;
	}

	public void show(int iconRes, int messageRes) {
		TextView view = new TextView(context);
		view.setText(messageRes);
		view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
