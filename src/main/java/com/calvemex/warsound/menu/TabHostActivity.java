/*
 * Sets the tab_host layout, then calls prepare() before any tab data is read, so a subclass can
 * build its tab list there. For each index, it inflates a tab_item view and passes its icon and
 * title to the subclass. It then adds a tab keyed by getTabItemId, with getTabItemIntent as the
 * content.
 */
package com.calvemex.warsound.menu;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvemex.warsound.R;

/**
 * A TabActivity whose tabs come from the subclass: prepare() runs first, then one tab is added for
 * each position below getTabItemCount().
 */
public abstract class TabHostActivity extends TabActivity {

	private TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host);
		prepare();
		mTabHost = getTabHost();
		// getTabItemCount() is called on every pass, so it must not change while the loop runs.
		for (int i = 0; i < getTabItemCount(); i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
			setTabItemView(view, (ImageView) view.findViewById(R.id.tab_icon), (TextView) view.findViewById(R.id.tab_title), i);
			mTabHost.addTab(mTabHost.newTabSpec(getTabItemId(i)).setIndicator(view).setContent(getTabItemIntent(i)));
		}
	}

	/**
	 * Works only after onCreate has set mTabHost.
	 */
	protected void setCurrentTab(int index) {
		mTabHost.setCurrentTab(index);
	}

	protected abstract void prepare();

	protected abstract String getTabItemId(int position);

	protected abstract void setTabItemView(View view, ImageView icon, TextView title, int position);

	protected abstract Intent getTabItemIntent(int position);

	protected abstract int getTabItemCount();
}
