/*
 * On every resume, queries the id, title and path of each external audio file, sorted by title, so
 * newly scanned files appear. A tap passes the row's file path to RingdroidEditActivity as
 * "filename".
 */
package com.calvemex.warsound.select;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.calvemex.warsound.cut.RingdroidEditActivity;

/**
 * The device's audio files; a tap opens one in the cutter.
 */
public class AllMusicforcut extends ListActivity {

	private Cursor mCursor;

	@Override
	protected void onResume() {
		super.onResume();
		mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA },
				null, null, MediaStore.Audio.Media.TITLE);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position equals the cursor row, because the adapter shows one row per cursor
		// row.
		mCursor.moveToPosition(position);
		Intent intent = new Intent(this, RingdroidEditActivity.class);
		intent.putExtra("filename", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
		startActivity(intent);
	}
}
