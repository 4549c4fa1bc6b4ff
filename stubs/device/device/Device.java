package device;

import android.content.Context;
import android.os.Environment;

import com.calvemex.warsound.cut.AudioFrames;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the phone (stubs/device), for runs under Robolectric: external storage mounted at
 * /sdcard, the player's durations read from the sound files, the media and contacts providers,
 * the media scanner, and the stand-in server for the app's hosts.
 */
public class Device {

	/** Call before the first activity starts. */
	public static void setUp() throws Exception {
		Path card = Files.createDirectories(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(card);
		ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
		Context context = RuntimeEnvironment.getApplication();
		SqlProvider.register(context, "media", "_data TEXT, title TEXT, _size INTEGER, mime_type TEXT,"
				+ " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_music INTEGER");
		SqlProvider.register(context, "com.android.contacts", "display_name TEXT, custom_ringtone TEXT");
		MediaScanner.register(context);
		StubServer.start();
	}

	/**
	 * A sound's length, from its frames; a stream is fetched first, and one that cannot be fetched
	 * cannot be opened (null). Unreadable sounds last 0 ms.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String strSource = ReflectionHelpers.getField(source, "dataSource");
		int duration = 0;
		try {
			File file = new File(strSource);
			if (strSource.startsWith("http")) {
				file = File.createTempFile("stream", null);
				try (InputStream is = new URL(strSource).openStream()) {
					Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					return null;
				}
			}
			AudioFrames frames = AudioFrames.read(file.getPath());
			duration = frames == null ? 0 : (int) (frames.getDuration() * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ShadowMediaPlayer.MediaInfo(duration, 0);
	}
}
