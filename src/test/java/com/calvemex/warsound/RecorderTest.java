/*
 * Tests the record tab, Recordforpress, which is tab 2 of the menu. Holding the start button
 * records, and releasing it offers save or discard. Saved recordings can become the ringtone or a
 * contact's ringtone. record() presses and releases with real touch events and sleeps in real time
 * between them, because the length decides the outcome: 2.1 s is kept and 0.1 s is thrown away
 * with a toast. The MediaRecorder is read from the activity's field to learn the output path
 * before the release.
 */
package com.calvemex.warsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calvemex.warsound.menu.MenuActivity;
import com.calvemex.warsound.recorder.Recordforpress;
import com.ralvilin.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class RecorderTest extends DeviceTest {

	static Recordforpress recordTab() {
		MenuActivity menu = start();
		menu.getTabHost().setCurrentTab(2);
		return (Recordforpress) menu.getCurrentActivity();
	}

	/** Holds the record button for the given time and returns the recording's path. */
	static String record(Recordforpress recorder, long millis) throws InterruptedException {
		View button = recorder.findViewById(R.id.start);
		// ACTION_DOWN starts the recorder at once, so its shadow is already recording and reports
		// the file it writes to.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
		String path = shadowOf(mediaRecorder).getOutputPath();
		// Only real time passes here while the looper clock stays put. 2100 ms clears the
		// two-second minimum and 100 ms does not.
		Thread.sleep(millis);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Idling runs what the release posted, such as showing the save and discard buttons or the
		// too-short toast.
		shadowOf(Looper.getMainLooper()).idle();
		return path;
	}

	@Test
	public void holdRecordsThenSaveListsItAndDiscardDeletesIt() throws Exception {
		Recordforpress recorder = recordTab();
		String saved = record(recorder, 2100);
		assertTrue(saved.startsWith("/sdcard/ThirdRing/record/"));
		// After a long enough hold the save and discard buttons show. Save adds the recording to
		// the tab's list and hides the press_re view.
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.buttons).getVisibility());
		recorder.findViewById(R.id.save).performClick();
		assertEquals(1, ((ListView) recorder.findViewById(R.id.lring)).getAdapter().getCount());
		assertEquals(View.GONE, recorder.findViewById(R.id.press_re).getVisibility());

		String discarded = record(recorder, 2100);
		assertTrue(new File(discarded).exists());
		// Discard deletes only the latest recording; the file saved earlier stays.
		recorder.findViewById(R.id.unsave).performClick();
		assertFalse(new File(discarded).exists());
		assertTrue(new File(saved).exists());
	}

	@Test
	public void aShortPressIsThrownAway() throws Exception {
		Recordforpress recorder = recordTab();
		String path = record(recorder, 100);
		assertEquals("Recording too short, hold for at least 2 seconds.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(path).exists());
	}

	@Test
	public void withoutItsFolderNothingRecords() throws Exception {
		Recordforpress recorder = recordTab();
		// Removing the record folder after the tab opened makes the next press fail with a toast,
		// and no recorder is kept.
		FileUtil.delAllFile("/sdcard/ThirdRing/record");
		View button = recorder.findViewById(R.id.start);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("Recording could not start.", ShadowToast.getTextOfLatestToast());
		assertNull(ReflectionHelpers.getField(recorder, "mediaRecorder"));
		// The release must still be handled with no recorder. Nothing is asserted, so this only
		// requires that it does not throw.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRecordingBecomesTheRingtoneAndAContactsRingtone() throws Exception {
		Recordforpress recorder = recordTab();
		String path = record(recorder, 2100);
		recorder.findViewById(R.id.save).performClick();
		// Item 0 on a recording copies it into the audio folder's Ringtone subfolder and points
		// the system ringtone at the copy's media row, not at the original.
		LocalTest.menuItem(LocalTest.row(recorder, R.id.lring, 0), R.id.btn_set, 0);
		String copy = LocalTest.AUDIO + "Ringtone/" + new File(path).getName();
		assertTrue(new File(copy).exists());
		Cursor media = LocalTest.mediaRow(recorder, copy);
		assertTrue(Settings.System.getString(recorder.getContentResolver(), Settings.System.RINGTONE).endsWith("/audio/media/" + media.getLong(0)));

		// Scanning the original gives it a media row, which item 3 needs for the URI it hands on.
		recorder.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
		shadowOf(Looper.getMainLooper()).idle();
		Uri contact = LocalTest.addContact(recorder, "Cleo");
		LocalTest.menuItem(LocalTest.row(recorder, R.id.lring, 0), R.id.btn_set, 3);
		// On this tab, item 3 starts an intent whose data is the recording's media URI. The test
		// opens ChooseContactActivity with that same intent.
		Intent choose = shadowOf(recorder).getNextStartedActivity();
		Uri ringtone = choose.getData();
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + LocalTest.mediaRow(recorder, path).getLong(0), ringtone.toString());

		ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
		// The one contact added above is listed. Tapping it sets that contact's ringtone to the
		// URI, shows a toast with its name and closes the chooser.
		assertEquals(1, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser.getListView()).performItemClick(0);
		assertEquals(ringtone.toString(), LocalTest.customRingtone(recorder, contact));
		assertEquals("Ringtone set for Cleo", ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isFinishing());
	}
}
