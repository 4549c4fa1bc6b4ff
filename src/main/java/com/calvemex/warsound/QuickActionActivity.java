/*
 * Builds a popup whose content is one horizontal LinearLayout, with one TextView appended per
 * added ActionItem. The popup sizes itself to those views, and show() places it just below the
 * anchor.
 */
package com.calvemex.warsound;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu anchored at the view given to the constructor: each ActionItem shows its icon and
 * title and runs its listener when tapped.
 */
public class QuickActionActivity extends PopupWindow {
	private final View anchor;
	private final LinearLayout track;

	public QuickActionActivity(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
		Context context = anchor.getContext();
		track = new LinearLayout(context);
		track.setBackgroundResource(R.color.popup_bg);
		setContentView(track);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		TextView view = new TextView(anchor.getContext());
		view.setText(item.getTitle());
		view.setTextColor(anchor.getContext().getResources().getColor(R.color.popup_text));
		// As the top compound drawable, the icon sits above the title; a null icon leaves only the
		// text.
		view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		view.setPadding(12, 8, 12, 8);
		// The listener is read at add time, so one set on the item later is not used. Nothing here
		// dismisses the popup on a tap unless the listener does.
		view.setOnClickListener(item.getOnClickListener());
		track.addView(view);
	}

	public void show() {
		showAsDropDown(anchor);
	}
}
