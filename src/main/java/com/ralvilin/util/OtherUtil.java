package com.ralvilin.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class OtherUtil {

	/**
	 * Bytes per second, e.g. 10000 gives "9.8KB/s".
	 */
	public static String FormatSpeed(long lBytesPerSecond) {
		return FormatFileSize(lBytesPerSecond) + "/s";
	}

	/**
	 * Seconds as minutes and seconds, e.g. 125 gives "02:05".
	 */
	public static String FormatDuration(int iSeconds) {
		return String.format(Locale.US, "%02d:%02d", iSeconds / 60, iSeconds % 60);
	}

	/**
	 * e.g. 512 gives "512B", 12800 gives "12.5KB", 3145728 gives "3.0MB".
	 */
	public static String FormatFileSize(long lSize) {
		if (lSize < 1024) {
			return lSize + "B";
		}
		if (lSize < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", lSize / 1024.0);
		}
		return String.format(Locale.US, "%.1fMB", lSize / (1024.0 * 1024.0));
	}

	/**
	 * Swaps the high and low 4 bits of every byte, the format FileSerializabelUtil reads back.
	 */
	public static byte[] encodeStream(byte[] btSource) {
		byte[] btResult = new byte[btSource.length];
		for (int iIndex = 0; iIndex < btSource.length; iIndex++) {
			int b = btSource[iIndex] & 0xFF;
			btResult[iIndex] = (byte) ((b << 4) | (b >> 4));
		}
		return btResult;
	}

	/**
	 * The stream's bytes as they are; the stream is closed.
	 */
	public static byte[] encodeStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int iLen;
			while ((iLen = is.read(buffer)) != -1) {
				out.write(buffer, 0, iLen);
			}
		} finally {
			is.close();
		}
		return out.toByteArray();
	}
}
