package com.calvemex.warsound.cut;

import com.ralvilin.util.OtherUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The frames of an MP3 file (MPEG audio layer III), or of AMR-NB audio: a .amr file or the mdat
 * box of a 3GP recording. Each frame's place, byte length and start time are kept, so a part can
 * be cut out on frame boundaries.
 */
public class AudioFrames {

	private static final byte[] AMR_MAGIC = "#!AMR\n".getBytes();
	/** Speech bytes after the one-byte header of an AMR-NB frame, by frame type 0..15. */
	private static final int[] AMR_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, -1, -1, -1, 0 };
	private static final int[] MPEG1_BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_BITRATES = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };
	/** Clock ticks per second: every MPEG and AMR frame lasts a whole number of them. */
	private static final long TICKS = 7056000;

	private final byte[] data;
	private final boolean amr;
	private final ArrayList<int[]> frames = new ArrayList<int[]>(); // offset, length
	private final ArrayList<Long> starts = new ArrayList<Long>(); // ticks
	private long duration; // ticks

	private AudioFrames(byte[] data, boolean amr) {
		this.data = data;
		this.amr = amr;
	}

	/**
	 * The frames of the file, or null when it holds no MP3 or AMR frames.
	 */
	public static AudioFrames read(String path) throws IOException {
		byte[] data = OtherUtil.encodeStream(new FileInputStream(path));
		AudioFrames audio;
		if (startsWith(data, 0, AMR_MAGIC)) {
			audio = new AudioFrames(data, true);
			audio.readAmr(AMR_MAGIC.length, data.length);
		} else if (startsWith(data, 4, "ftyp".getBytes())) {
			audio = new AudioFrames(data, true);
			audio.readMdat();
		} else {
			audio = new AudioFrames(data, false);
			audio.readMp3();
		}
		return audio.frames.isEmpty() ? null : audio;
	}

	public boolean isAmr() {
		return amr;
	}

	/** Seconds. */
	public double getDuration() {
		return (double) duration / TICKS;
	}

	/**
	 * Writes the frames that start at or after startSec and before endSec, an AMR file with its
	 * header.
	 */
	public void write(File out, double startSec, double endSec) throws IOException {
		OutputStream os = new FileOutputStream(out);
		try {
			if (amr) {
				os.write(AMR_MAGIC);
			}
			for (int i = 0; i < frames.size(); i++) {
				if (starts.get(i) >= startSec * TICKS && starts.get(i) < endSec * TICKS) {
					os.write(data, frames.get(i)[0], frames.get(i)[1]);
				}
			}
		} finally {
			os.close();
		}
	}

	private void addFrame(int offset, int length, long ticks) {
		frames.add(new int[] { offset, length });
		starts.add(duration);
		duration += ticks;
	}

	private void readMdat() {
		int pos = 0;
		while (pos + 8 <= data.length) {
			long size = readInt(pos) & 0xFFFFFFFFL;
			int header = 8;
			if (size == 1) {
				size = ((long) readInt(pos + 8) << 32) | (readInt(pos + 12) & 0xFFFFFFFFL);
				header = 16;
			} else if (size == 0) {
				size = data.length - pos;
			}
			if (size < header) {
				return;
			}
			if (startsWith(data, pos + 4, "mdat".getBytes())) {
				readAmr(pos + header, (int) Math.min(data.length, pos + size));
				return;
			}
			pos += size;
		}
	}

	private void readAmr(int pos, int end) {
		while (pos < end) {
			int b = data[pos] & 0xFF;
			int size = AMR_SIZES[(b >> 3) & 0x0F];
			if ((b & 0x83) != 0 || size < 0 || pos + 1 + size > end) {
				return;
			}
			addFrame(pos, 1 + size, TICKS / 50);
			pos += 1 + size;
		}
	}

	private void readMp3() {
		int pos = 0;
		if (startsWith(data, 0, "ID3".getBytes()) && data.length >= 10) {
			int size = (data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F);
			pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
		}
		while (pos + 4 <= data.length) {
			int h = readInt(pos);
			int version = (h >> 19) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
			int bitrateIndex = (h >> 12) & 0x0F;
			int rateIndex = (h >> 10) & 3;
			if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || ((h >> 17) & 3) != 1
					|| bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
				pos++; // not a layer III frame header: look for the next one
				continue;
			}
			int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
			int samples = version == 3 ? 1152 : 576;
			int length = samples / 8 * bitrate / rate + ((h >> 9) & 1);
			if (pos + length > data.length) {
				return;
			}
			addFrame(pos, length, samples * TICKS / rate);
			pos += length;
		}
	}

	private int readInt(int pos) {
		return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
	}

	private static boolean startsWith(byte[] data, int pos, byte[] prefix) {
		if (data.length < pos + prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[pos + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}
