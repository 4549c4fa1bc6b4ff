/*
 * Exercises the first tab, the local sound list, through the menu that DeviceTest.start opens. It
 * covers paging, play and pause on a row, the row menu's ringtone, contact, cut and delete items,
 * and a file that the media provider lacks. The static helpers are shared with CutTest and
 * RecorderTest: row binds a fresh row view, menuItem taps an entry in a row's popup, and mediaRow,
 * addContact and customRingtone read and write the media and contacts providers. A row is fetched
 * again after each click so that the test sees what the click changed.
 */
package com.calvemex.warsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvemex.warsound.cut.RingdroidEditActivity;
import com.calvemex.warsound.menu.MenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class LocalTest extends DeviceTest {

	/**
	 * The folder where the app keeps its sounds. The first start copies the placeholder tone here,
	 * editor saves land here, and recordings set as ringtone are copied into its Ringtone
	 * subfolder.
	 */
	static final String AUDIO = "/sdcard/ThirdRing/Audio/";

	/** The row's view as the list binds it. */
	static View row(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// A null convertView makes the adapter bind a new view, so each call shows the adapter's
		// current state for that row rather than a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens the row's menu and taps its item. */
	static void menuItem(View row, int setButton, int item) {
		row.findViewById(setButton).performClick();
		// The row button opens a popup window whose content view holds the items in order, so item
		// is a child index. The tests use 0 to set the ringtone, 3 for a contact, 4 to cut and 5
		// to delete.
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.getChildAt(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Cursor mediaRow(Activity activity, String path) {
		Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { path }, null);
		// Returns the cursor positioned on its first row, or null when no media row has that _data
		// path.
		return cursor.moveToFirst() ? cursor : null;
	}

	static Uri addContact(Activity activity, String name) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		return activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
	}

	static String customRingtone(Activity activity, Uri contact) {
		// try-with-resources closes the cursor after the value is read. A contact with no custom
		// ringtone gives null.
		try (Cursor cursor = activity.getContentResolver().query(contact, null, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
		}
	}

	/** Measures and lays out the activity's window as a 480x800 screen does. */
	static void layOut(Activity activity) {
		View window = activity.getWindow().getDecorView();
		// Without a measure and a layout the views have no size and the list has no child rows,
		// which the page test checks.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
	}

	@Test
	public void nineFilesMakeTwoPages() throws Exception {
		new File(AUDIO).mkdirs();
		// Together with the placeholder copied by the first start, these eight make nine files.
		// setLastModified spaces them 1000 s apart, so tone8 is the newest of them.
		for (int i = 1; i <= 8; i++) {
			Files.copy(new File("src/main/assets/placeholder_tone.mp3").toPath(), new File(AUDIO + "tone" + i + ".mp3").toPath());
			new File(AUDIO + "tone" + i + ".mp3").setLastModified(1000000L * i);
		}
		MenuActivity menu = start();
		Activity local = menu.getCurrentActivity();
		ListView list = local.findViewById(R.id.lv_ring);
		// Nine files fill a first page of seven rows and a second page of two.
		assertEquals(7, list.getAdapter().getCount());
		layOut(menu);
		assertTrue("the list has room on the screen", list.getHeight() > 200);
		assertTrue("and shows its rows", list.getChildCount() > 1);
		// The placeholder, written just now at start, is newer than every tone and takes row 0,
		// which puts tone8 in row 1.
		TextView title = row(local, R.id.lv_ring, 1).findViewById(R.id.tv_ring_title);
		assertEquals("newest first", "tone8.mp3", title.getText().toString());
		TextView length = row(local, R.id.lv_ring, 1).findViewById(R.id.tv_ring_length);
		// The 3.096 s placeholder shows in whole seconds as 00:03.
		assertEquals("Duration 00:03", length.getText().toString());
		assertEquals(View.GONE, local.findViewById(R.id.btn_prev).getVisibility());
		local.findViewById(R.id.btn_next).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, local.findViewById(R.id.btn_prev).getVisibility());
		assertEquals(View.GONE, local.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void playAndPauseSwapTheRowButtons() {
		Activity local = start().getCurrentActivity();
		// Play swaps the row's buttons at once, but the player is prepared in the background, so
		// the test waits for it to reach STARTED.
		row(local, R.id.lv_ring, 0).findViewById(R.id.btn_play).performClick();
		View playing = row(local, R.id.lv_ring, 0);
		assertEquals(View.GONE, playing.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.VISIBLE, playing.findViewById(R.id.btn_pause).getVisibility());
		waitFor(() -> ReflectionHelpers.getField(local, "mPlayer") != null
				&& shadowOf((MediaPlayer) ReflectionHelpers.getField(local, "mPlayer")).getState() == ShadowMediaPlayer.State.STARTED);

		// Pause stops the player rather than pausing it.
		playing.findViewById(R.id.btn_pause).performClick();
		assertEquals(View.VISIBLE, row(local, R.id.lv_ring, 0).findViewById(R.id.btn_play).getVisibility());
		MediaPlayer player = ReflectionHelpers.getField(local, "mPlayer");
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

		// Playing again creates a new player, so the field is read afresh inside the wait. The old
		// player has been released and ends in END.
		row(local, R.id.lv_ring, 0).findViewById(R.id.btn_play).performClick();
		waitFor(() -> shadowOf((MediaPlayer) ReflectionHelpers.getField(local, "mPlayer")).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("the stopped player is let go", ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void pauseWhileTheFileIsPreparedPlaysNothing() {
		Activity local = start().getCurrentActivity();
		// PausedExecutorService holds back the AsyncTask work until runAll, so pause lands while
		// the file is still being prepared.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		row(local, R.id.lv_ring, 0).findViewById(R.id.btn_play).performClick();
		row(local, R.id.lv_ring, 0).findViewById(R.id.btn_pause).performClick();
		// Only now does preparation finish and its result reach the main looper. The earlier pause
		// must keep the player from starting.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = ReflectionHelpers.getField(local, "mPlayer");
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void setAsRingtoneThenGiveToAContactThenDelete() {
		Activity local = start().getCurrentActivity();
		String path = AUDIO + "placeholder_tone.mp3";
		// Item 0 marks the media row as a ringtone and points the system ringtone at a URI that
		// ends with the value in the row's first column.
		menuItem(row(local, R.id.lv_ring, 0), R.id.btn_set, 0);
		Cursor media = mediaRow(local, path);
		assertEquals(1, media.getInt(media.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
		assertTrue(Settings.System.getString(local.getContentResolver(), Settings.System.RINGTONE).endsWith("/audio/media/" + media.getLong(0)));

		Uri contact = addContact(local, "Ann");
		// Item 3 starts a contact pick. The result carries the contact's URI, and that contact's
		// custom ringtone becomes the sound's media URI.
		menuItem(row(local, R.id.lv_ring, 0), R.id.btn_set, 3);
		Intent pick = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("content://media/external/audio/media/" + media.getLong(0), customRingtone(local, contact));
		assertEquals("Contact has been setup successfully!", ShadowToast.getTextOfLatestToast());

		// Item 5 deletes the file, its media row and its list entry, which leaves the list empty.
		menuItem(row(local, R.id.lv_ring, 0), R.id.btn_set, 5);
		assertFalse(new File(path).exists());
		assertEquals(null, mediaRow(local, path));
		assertEquals(0, ((ListView) local.findViewById(R.id.lv_ring)).getAdapter().getCount());
	}

	@Test
	public void aFileTheMediaProviderDoesNotKnowCannotGoToAContact() throws Exception {
		MenuActivity menu = start();
		// The copy is made after the menu is up and is never scanned, so it has no media row.
		// Switching to tab 2 and back makes the first tab list it, as the newest file, in row 0.
		Files.copy(new File(AUDIO + "placeholder_tone.mp3").toPath(), new File(AUDIO + "added.mp3").toPath());
		menu.getTabHost().setCurrentTab(2);
		menu.getTabHost().setCurrentTab(0);
		Activity local = menu.getCurrentActivity();
		assertEquals("added.mp3", ((TextView) row(local, R.id.lv_ring, 0).findViewById(R.id.tv_ring_title)).getText().toString());
		Uri contact = addContact(local, "Bob");
		menuItem(row(local, R.id.lv_ring, 0), R.id.btn_set, 3);
		// The pick itself returns a contact, but the sound has no media row, so the contact gets
		// no custom ringtone and a failure toast shows.
		shadowOf(local).receiveResult(shadowOf(local).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("Contact setup failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, customRingtone(local, contact));
	}

	@Test
	public void cutOpensTheEditorWithTheFile() {
		Activity local = start().getCurrentActivity();
		// Item 4 starts the editor with the file's path in the same "filename" extra that
		// CutTest's edit helper sets.
		menuItem(row(local, R.id.lv_ring, 0), R.id.btn_set, 4);
		Intent edit = shadowOf(local).getNextStartedActivity();
		assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(AUDIO + "placeholder_tone.mp3", edit.getStringExtra("filename"));
	}
}
