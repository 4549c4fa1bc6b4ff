/*
 * Reads the "filename" extra into AudioFrames once and closes with a toast when no MP3 or AMR
 * frames are found. The start and end fields start at 0 and the full duration, and getSelection
 * checks them before either action. Play runs the original file through one MediaPlayer and pauses
 * it after the selection's length. Save asks for a name and writes only the frames inside the
 * range. onDestroy drops any pending pause and releases the player.
 */
package com.calvemex.warsound.cut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvemex.warsound.R;
import com.ralvilin.util.RingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Cuts the part between a chosen start and end (in seconds) out of the file given as the extra
 * "filename", plays it, and saves it as a new file in ThirdRing/Audio.
 */
public class RingdroidEditActivity extends Activity {

	private String mFilename;
	private AudioFrames mFrames;
	private EditText mEditStart;
	private EditText mEditEnd;
	private final MediaPlayer mPlayer = new MediaPlayer();
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilename = getIntent().getStringExtra("filename");
		try {
			// A read failure leaves mFrames null, so it is handled like an unsupported file below.
			mFrames = AudioFrames.read(mFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mFrames == null) {
			Toast.makeText(this, R.string.cut_unsupported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.ringdroid_edit);
		// Locale.US keeps a dot as the decimal mark, so getSelection can parse the prefilled end
		// back. For example, 12.3456 s shows as "12.35".
		String strLength = String.format(Locale.US, "%.2f", mFrames.getDuration());
		((TextView) findViewById(R.id.edit_file)).setText(new File(mFilename).getName());
		((TextView) findViewById(R.id.edit_length)).setText(getString(R.string.txt_fileduration) + strLength + "s");
		mEditStart = (EditText) findViewById(R.id.edit_start);
		mEditEnd = (EditText) findViewById(R.id.edit_end);
		mEditStart.setText("0");
		mEditEnd.setText(strLength);
		findViewById(R.id.edit_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlay();
			}
		});
		findViewById(R.id.edit_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		mPlayer.release();
		super.onDestroy();
	}

	/**
	 * The chosen start and end in seconds; null, after a toast, unless the start lies inside the
	 * sound and the end after it.
	 */
	private double[] getSelection() {
		try {
			double start = Double.parseDouble(mEditStart.getText().toString());
			double end = Double.parseDouble(mEditEnd.getText().toString());
			// The end may pass the duration, in which case write keeps every frame from the start
			// on. A start equal to the duration fails, because no frame starts there.
			if (start >= 0 && start < mFrames.getDuration() && end > start) {
				return new double[] { start, end };
			}
		} catch (NumberFormatException e) {
		}
		Toast.makeText(this, R.string.cut_bad_selection, Toast.LENGTH_SHORT).show();
		return null;
	}

	private void onPlay() {
		double[] selection = getSelection();
		if (selection == null) {
			return;
		}
		try {
			// Drops a pause queued by an earlier play, so it cannot cut this playback short.
			mHandler.removeCallbacksAndMessages(null);
			mPlayer.reset();
			mPlayer.setDataSource(mFilename);
			mPlayer.prepare();
			mPlayer.seekTo((int) (selection[0] * 1000));
			mPlayer.start();
			// The pause is timed from the selection. For example, 2.5 to 4.0 seeks to 2500 ms and
			// pauses 1500 ms later.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPlayer.pause();
				}
			}, (long) ((selection[1] - selection[0]) * 1000));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void onSave() {
		final double[] selection = getSelection();
		if (selection == null) {
			return;
		}
		final EditText editName = new EditText(this);
		String strName = new File(mFilename).getName();
		int iDot = strName.lastIndexOf('.');
		// The default name drops the extension and adds "_cut": "siren.mp3" gives "siren_cut",
		// while ".hidden" (dot at index 0) stays whole, giving ".hidden_cut".
		editName.setText((iDot > 0 ? strName.substring(0, iDot) : strName) + "_cut");
		new AlertDialog.Builder(this).setTitle(R.string.cut_save_title).setView(editName)
				.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save(editName.getText().toString(), selection);
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}

	private void save(String strName, double[] selection) {
		// The extension follows the frame format, not the typed name. The FileOutputStream in
		// write replaces any existing file of that name.
		File out = new File(RingUtil.getRootPath() + RingUtil.strRingParentFolder + RingUtil.strRingSubFolder,
				strName + (mFrames.isAmr() ? ".amr" : ".mp3"));
		out.getParentFile().mkdirs();
		try {
			mFrames.write(out, selection[0], selection[1]);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
			return;
		}
		// Asks the media scanner to index the new file, so it can appear in media store queries
		// such as the one in AllMusicforcut.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
		Toast.makeText(this, getString(R.string.cut_saved, out.getName()), Toast.LENGTH_SHORT).show();
		finish();
	}
}
