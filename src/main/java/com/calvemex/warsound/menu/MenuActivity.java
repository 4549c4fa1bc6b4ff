/*
 * Builds the main four-tab screen on top of TabHostActivity, which asks for each tab's id, view,
 * intent and count by position. prepare fills mItems, which every per-position callback indexes,
 * so prepare must run before them. A broadcast with SetMapAction switches back to the first tab,
 * and Back opens SingleAdActivity in place of leaving.
 */
package com.calvemex.warsound.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvemex.warsound.CategoryActivity;
import com.calvemex.warsound.MainActivity;
import com.calvemex.warsound.R;
import com.calvemex.warsound.recommended.SingleAdActivity;
import com.calvemex.warsound.recorder.Recordforpress;
import com.calvemex.warsound.select.AllMusicforcut;
import com.ralvilin.util.RingInfo;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends TabHostActivity {

	List<TabItem> mItems;
	public static String SetMapAction = "com.awt.happytour.INTENTS.SETMAP";
	
	@Override
	protected void prepare() {
		// Each item holds a title, an icon, the selected background and the intent to launch; the
		// second tab also passes url_root as "currentdir".
		TabItem item1 = new TabItem(getString(R.string.local), R.drawable.local, R.drawable.tab_bg_select,
		    	   new Intent(this, MainActivity.class));
		TabItem item2 = new TabItem(getString(R.string.choicemore), R.drawable.more, R.drawable.tab_bg_select,
		    	   new Intent(this, CategoryActivity.class).putExtra("currentdir",  
		    			   getString(R.string.url_root)));
		TabItem item3 = new TabItem(getString(R.string.record), R.drawable.record, R.drawable.tab_bg_select,
				   new Intent(this, Recordforpress.class));
		 TabItem item4 = new TabItem(getString(R.string.cut), R.drawable.cut, R.drawable.tab_bg_select,
				   new Intent(this, AllMusicforcut.class));
		mItems = new ArrayList<TabItem>();
		mItems.add(item1);
		mItems.add(item2);
		mItems.add(item3);
		mItems.add(item4);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "recordWindow" extra picks the starting tab and defaults to 0, the first tab.
		int select = getIntent().getIntExtra("recordWindow", 0);
		setCurrentTab(select);
		intentReceiver = new MyIntentReceiver();
		// Paired with unregisterReceiver in onDestroy; each menu keeps its own receiver.
		registerReceiver(intentReceiver, new IntentFilter(SetMapAction)); 
	}

	public MyIntentReceiver intentReceiver;
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(intentReceiver);
		super.onDestroy();
	}
	
	// 收到广播后切回第一个标签
	public class MyIntentReceiver extends BroadcastReceiver
	{
		  @Override
		  public void onReceive(Context context, Intent intent)
		  {
			  Log.e("tssts","--MenuActivity--"+context+"---"+intent);
			  // Switches back to the first tab, the one that opens MainActivity.
			  setCurrentTab(0);
		  }
	}

	@Override
	protected String getTabItemId(int position) {
		// The position as a decimal string, so ids run "0" to "3".
		return ""+position;
	}

	@Override
	protected void setTabItemView(View view, ImageView icon, TextView title,
			int position) {
			//设置标签的背景
	    view.setBackgroundResource(mItems.get(position).getBg());
	    //设置标签的图片
	    icon.setImageResource(mItems.get(position).getIcon());
	    //设置标签的文字
	    title.setText(mItems.get(position).getTitle());
		
	}

	@Override
	protected Intent getTabItemIntent(int position) {
        // Resets the shared current directory every time any tab's intent is requested, whatever
        // its position.
        RingInfo.setCurrentdir("http://ringtones.example/media/ringtone/");
		return mItems.get(position).getIntent();
	}

	@Override 
	protected int getTabItemCount() {
		return mItems.size();
	}

	@Override
	public void onBackPressed() {
		// Back opens SingleAdActivity, and finish removes the menu from the back stack.
		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, SingleAdActivity.class);

		startActivity(intent);

		finish();
		
	}

}
