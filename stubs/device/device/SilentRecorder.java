package device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Part of the phone stand-in (stubs/device): Robolectric's recorder writes no file, so stop()
 * writes what the phone's microphone would have given in a silent room: a 3GP file whose mdat box
 * holds one AMR-NB "no data" frame for every 20 ms recorded. As on the phone, prepare() opens the
 * output file, and fails when it cannot.
 */
@Implements(MediaRecorder.class)
public class SilentRecorder extends ShadowMediaRecorder {

	private long startedAt;

	@Override
	@Implementation
	protected void prepare() {
		try {
			new RandomAccessFile(getOutputPath(), "rw").close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.prepare();
	}

	@Override
	@Implementation
	protected void start() {
		super.start();
		startedAt = System.currentTimeMillis();
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		int frames = (int) ((System.currentTimeMillis() - startedAt) / 20);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
			out.writeInt(20);
			out.writeBytes("ftyp3gp4");
			out.writeInt(0);
			out.writeBytes("3gp4");
			out.writeInt(8 + frames);
			out.writeBytes("mdat");
			for (int i = 0; i < frames; i++) {
				out.write(0x7C); // frame type 15, no data
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
