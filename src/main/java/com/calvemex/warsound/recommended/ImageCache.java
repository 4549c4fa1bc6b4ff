package com.calvemex.warsound.recommended;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvemex.warsound.MainActivity;

/**
 * Fetches recommendation files to storage and decodes cached images.
 */
public class ImageCache {

	private static final ImageCache shareImageCache = new ImageCache();

	public static ImageCache getShareImageCache() {
		return shareImageCache;
	}

	/**
	 * Fetches strUrl into strPath; true when the file is there afterwards.
	 */
	public boolean downFromUrl(String strUrl, String strPath) {
		return MainActivity.getWebFile(strUrl, strPath);
	}

	/**
	 * The decoded image at strPath, or null when there is none.
	 */
	public Bitmap showCacheBitmap(String strPath) {
		return BitmapFactory.decodeFile(strPath);
	}
}
