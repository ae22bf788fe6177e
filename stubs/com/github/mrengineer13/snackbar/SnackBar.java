/*
 * Stand-in for the SnackBar library, whose served version lacks the members the app calls: a bar
 * with a message and an action button at the bottom of the activity's content. The action calls
 * the listener; the bar stays until clear().
 */
package com.github.mrengineer13.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SnackBar {
	public enum Style {
		ALERT
	}

	public interface OnMessageClickListener {
		void onMessageClick(Parcelable token);
	}

	private final LinearLayout bar;
	private final TextView message;
	private final Button action;
	private OnMessageClickListener listener;

	public SnackBar(Activity activity) {
		bar = new LinearLayout(activity);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xFFB71C1C);
		bar.setVisibility(View.GONE);

		message = new TextView(activity);
		message.setTextColor(Color.WHITE);
		message.setPadding(24, 0, 24, 0);
		bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		action = new Button(activity);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMessageClick(null);
				}
			}
		});
		bar.addView(action);

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setOnClickListener(OnMessageClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the bar; the only style is {@link Style#ALERT}, and the bar stays whatever the
	 * duration until it is cleared.
	 */
	public void show(String message, String actionMessage, Style style, short duration) {
		this.message.setText(message);
		action.setText(actionMessage);
		bar.setVisibility(View.VISIBLE);
	}

	public void clear() {
		bar.setVisibility(View.GONE);
	}
}
