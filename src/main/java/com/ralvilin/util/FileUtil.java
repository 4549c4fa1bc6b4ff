/*
 * Wraps java.io.File calls taking path strings: existence and size checks, folder creation,
 * whole-file UTF-8 writing and reading, recursive deletion and copying. Reads go through
 * OtherUtil.encodeStream(InputStream), which returns the bytes unchanged and closes the stream.
 */
package com.ralvilin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {

	public static boolean fileExist(String strPath) {
		return new File(strPath).exists();
	}

	public static long getFileSize(String strPath) {
		// A missing file also gives 0, so 0 does not prove the file exists.
		return new File(strPath).length();
	}

	public static boolean folderExistOrCreate(String strFolder) {
		return Download.folderExistOrCreate(strFolder);
	}

	public static void createFolder(String strFolder) {
		// Creates only the last folder; createFolders also makes missing parents.
		new File(strFolder).mkdir();
	}

	public static void createFolders(String strFolder) {
		new File(strFolder).mkdirs();
	}

	/**
	 * Writes strContent as UTF-8 to strPath, replacing any earlier file.
	 */
	public static void createFile(String strPath, String strContent) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(strPath), "utf-8");
		try {
			writer.write(strContent);
		} finally {
			writer.close();
		}
	}

	public static boolean delFile(String strPath) {
		return new File(strPath).delete();
	}

	/**
	 * Deletes the folder and everything under it.
	 */
	public static void delAllFile(String strFolder) throws IOException {
		File folder = new File(strFolder);
		// listFiles() is null for a plain file or a missing path, so the recursion ends there and
		// only the delete below runs.
		File[] subFiles = folder.listFiles();
		if (subFiles != null) {
			for (File file : subFiles) {
				delAllFile(file.getPath());
			}
		}
		// A missing path is not an error, but a failed delete at any depth throws and aborts the
		// remaining walk.
		if (folder.exists() && !folder.delete()) {
			throw new IOException("cannot delete " + strFolder);
		}
	}

	/**
	 * The whole text of the file, line breaks kept.
	 */
	public static String readTxt(String strPath, String strCharset) throws IOException {
		return new String(OtherUtil.encodeStream(new FileInputStream(strPath)), strCharset);
	}

	public static void copyFile(String strSrc, String strDest) throws IOException {
		OutputStream os = new FileOutputStream(strDest);
		try {
			os.write(OtherUtil.encodeStream(new FileInputStream(strSrc)));
		} finally {
			os.close();
		}
	}
}
