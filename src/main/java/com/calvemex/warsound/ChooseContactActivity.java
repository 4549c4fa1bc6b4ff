/*
 * Queries the id and display name of every contact, sorted by name, and lists the names. A tap
 * stores this activity's data URI, as a string, in the tapped contact's custom ringtone column,
 * shows a toast with the name and closes.
 */
package com.calvemex.warsound;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the contacts; a tap gives the tapped contact the ringtone passed as this activity's data.
 */
public class ChooseContactActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null,
				ContactsContract.Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ContentValues values = new ContentValues();
		// Precondition: the starting intent must carry a data URI, since its string form becomes
		// the ringtone value.
		values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
		// id is the tapped row's _ID, because SimpleCursorAdapter takes item ids from the cursor's
		// _id column, which the query includes.
		getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts._ID + "=?", new String[] { String.valueOf(id) });
		// simple_list_item_1 is itself a TextView, so the row's text is the contact's shown name.
		Toast.makeText(this, getString(R.string.contact_ring_set, ((TextView) v).getText()), Toast.LENGTH_SHORT).show();
		finish();
	}
}
