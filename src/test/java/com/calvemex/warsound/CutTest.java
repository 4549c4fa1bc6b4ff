/*
 * Drives the sound editor under Robolectric: it builds byte-exact MP3 and 3GP/AMR files from
 * numbered frames, opens the editor on them, and checks the reported duration, the playback
 * bounds, the input checks and the bytes of the saved part. The helpers join and frames build the
 * inputs, write puts them on the card, edit launches the editor with the "filename" extra, and cut
 * fills start and end, saves and confirms the name dialog. Each frame is filled with its own
 * index, so comparing a saved file with a range of the same frames shows exactly which frames were
 * kept. DeviceTest empties the card folders and resets the shared singletons before each test.
 */
package com.calvemex.warsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvemex.warsound.cut.RingdroidEditActivity;
import com.calvemex.warsound.menu.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CutTest extends DeviceTest {

	/** head, then frames from (inclusive) to to (exclusive). */
	static byte[] join(byte[] head, byte[][] frames, int from, int to) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head);
		// When from equals to, only the head is written. The tests pass an empty head to get the
		// bare frame range that a cut should produce.
		for (int i = from; i < to; i++) {
			out.writeBytes(frames[i]);
		}
		return out.toByteArray();
	}

	/** n frames of the given length, starting with the header bytes, the rest their index. */
	static byte[][] frames(int n, int length, int... header) {
		byte[][] frames = new byte[n][length];
		for (int i = 0; i < n; i++) {
			// Filling with the index makes every frame differ from its neighbours. For the at most
			// 200 frames used here each value stays distinct, even though the cast wraps above
			// 127, so a cut placed one frame off cannot match by accident.
			Arrays.fill(frames[i], (byte) i);
			for (int h = 0; h < header.length; h++) {
				// The header bytes overwrite the start of the fill, so every frame begins with the
				// same header and only the rest carries the index.
				frames[i][h] = (byte) header[h];
			}
		}
		return frames;
	}

	static File write(String path, byte[] data) throws Exception {
		File file = new File(path);
		// Creates missing folders such as the record subfolder; Files.write then creates or
		// overwrites the file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	static RingdroidEditActivity edit(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingdroidEditActivity.class).putExtra("filename", path);
		// setup() runs create, start and resume and makes the activity visible, so the editor has
		// read the file and filled its views before this returns.
		return Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
	}

	/** Chooses the seconds and saves the part under the name. */
	static void cut(RingdroidEditActivity editor, String start, String end, String name) {
		((EditText) editor.findViewById(R.id.edit_start)).setText(start);
		((EditText) editor.findViewById(R.id.edit_end)).setText(end);
		// Save opens the name dialog, so the latest alert dialog is that one, and its custom view
		// is taken as the name field.
		editor.findViewById(R.id.edit_save).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the save posted to the main looper, so the file, the toast and the finishing
		// state are in place for the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theCutTabListsTheSoundsAndOpensOne() throws Exception {
		MenuActivity menu = start();
		File added = new File(LocalTest.AUDIO + "added.mp3");
		// Copied from the placeholder that start() put in the audio folder, so the cut tab then
		// has two sounds to list.
		Files.copy(new File(LocalTest.AUDIO + "placeholder_tone.mp3").toPath(), added.toPath());
		// The scan broadcast is idled through before the tab opens, so the list is built with the
		// new file present.
		menu.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(added)));
		shadowOf(Looper.getMainLooper()).idle();
		menu.getTabHost().setCurrentTab(3);
		ListView list = menu.getCurrentActivity().findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("added", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent edit = shadowOf(menu.getCurrentActivity()).getNextStartedActivity();
		assertEquals(added.getPath(), edit.getStringExtra("filename"));
		// the placeholder is MPEG 2 layer III at 16 kHz: 86 frames of 36 ms
		TextView length = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get().findViewById(R.id.edit_length);
		// 86 frames of 36 ms are 3.096 s, which shows to two decimals as 3.10s.
		assertEquals("Duration 3.10s", length.getText().toString());
	}

	@Test
	public void anMp3IsCutOnItsFrames() throws Exception {
		// MPEG 1 layer III, 128 kbit/s, 48 kHz: 384-byte frames of 24 ms; 167 frames last 4.008 s
		byte[][] frames = frames(167, 384, 0xFF, 0xFB, 0x94, 0x00);
		byte[] tag = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 5, 1, 2, 3, 4, 5 };
		File mp3 = write("/sdcard/ThirdRing/four.mp3", join(tag, frames, 0, 167));
		RingdroidEditActivity editor = edit(mp3.getPath());
		// 167 frames of 24 ms are 4.008 s, shown as 4.01s. The ID3 tag in front adds no time.
		assertEquals("Duration 4.01s", ((TextView) editor.findViewById(R.id.edit_length)).getText().toString());

		((EditText) editor.findViewById(R.id.edit_start)).setText("1");
		((EditText) editor.findViewById(R.id.edit_end)).setText("2");
		// Play takes its bounds from the start and end fields: it seeks to 1 s and stops by itself
		// at 2 s.
		editor.findViewById(R.id.edit_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = ReflectionHelpers.getField(editor, "mPlayer");
		// Read right after play, before any time passes, so the position is still the 1000 ms
		// seek. waitFor then lets the player run until it pauses at the end.
		assertEquals(1000, player.getCurrentPosition());
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED);

		((EditText) editor.findViewById(R.id.edit_start)).setText("3");
		// End still holds 2 from above, so a start of 3 lies after the end and the save is refused
		// with a toast.
		editor.findViewById(R.id.edit_save).performClick();
		assertEquals("Choose a start inside the sound and an end after it.", ShadowToast.getTextOfLatestToast());
		// The expected bytes keep each frame whose start lies from 1 s up to, but not including, 2
		// s. Frame 41 starts at 0.984 s and frame 84 at 2.016 s, so both are left out, and the ID3
		// tag is not copied.
		cut(editor, "1", "2", "part");
		// frames 42 to 83 start at 1.008 s to 1.992 s
		assertArrayEquals(join(new byte[0], frames, 42, 84), Files.readAllBytes(new File(LocalTest.AUDIO + "part.mp3").toPath()));
		assertEquals("Saved as part.mp3", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aRecordingIsCutOnItsAmrFrames() throws Exception {
		// 12.2 kbit/s AMR-NB: 32-byte frames of 20 ms in the mdat box of a 3GP file
		byte[][] frames = frames(200, 32, 0x3C);
		byte[] boxes = { 0, 0, 0, 16, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0, 0, 0, 25, 8, 'm', 'd', 'a', 't' };
		// The recording lives in the record folder, but the part is saved as .amr in the audio
		// folder.
		File recording = write("/sdcard/ThirdRing/record/talk.3gp", join(boxes, frames, 0, 200));
		cut(edit(recording.getPath()), "1", "2", "talk_part");
		// At 20 ms a frame, 1 s to 2 s is frames 50 to 99. The saved file is the AMR magic line
		// followed by those frames, with the 3GP boxes dropped.
		assertArrayEquals(join("#!AMR\n".getBytes(), frames, 50, 100), Files.readAllBytes(new File(LocalTest.AUDIO + "talk_part.amr").toPath()));
	}

	@Test
	public void otherFilesCannotBeCut() throws Exception {
		File text = write("/sdcard/ThirdRing/notes.txt", "not a sound".getBytes());
		// Content that is not audio makes the editor refuse the file during setup: it shows the
		// toast and finishes at once.
		RingdroidEditActivity editor = edit(text.getPath());
		assertEquals("This file cannot be cut: only MP3 and AMR recordings can.", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}
}
