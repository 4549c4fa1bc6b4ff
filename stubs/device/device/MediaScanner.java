package device;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the phone's media scanner (stubs/device): a scan-file broadcast adds a media row for
 * each sound file it names or holds that has none yet. As on the phone, an app's media-mounted
 * broadcast scans nothing.
 */
public class MediaScanner extends BroadcastReceiver {

	static void register(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		context.registerReceiver(new MediaScanner(), filter, Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		scan(context, new File(intent.getData().getPath()));
	}

	private static void scan(Context context, File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				scan(context, child);
			}
			return;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		// Only mp3, 3gp and amr files get a row; the phone's scanner takes other media types too.
		if (!file.isFile() || !(ext.equals("mp3") || ext.equals("3gp") || ext.equals("amr"))) {
			return;
		}
		try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + "=?", new String[] { file.getPath() }, null)) {
			if (cursor.getCount() > 0) {
				return;
			}
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, file.getPath());
		// Titles come from file names, never from tags in the file as on the phone.
		values.put(MediaStore.Audio.Media.TITLE, name.substring(0, dot));
		values.put(MediaStore.Audio.Media.SIZE, file.length());
		values.put(MediaStore.Audio.Media.MIME_TYPE, ext.equals("mp3") ? "audio/mpeg" : ext.equals("amr") ? "audio/amr" : "audio/3gpp");
		context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
