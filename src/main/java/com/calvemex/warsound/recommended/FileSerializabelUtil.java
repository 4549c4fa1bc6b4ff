/*
 * Stores and loads Java-serialized objects as files in a given directory. SaveObject serializes in
 * memory, passes the bytes through OtherUtil.encodeStream and writes them via a temporary file.
 * ReadObject deserializes from getEncryInputStream, which swaps the two 4-bit halves of every byte
 * first. All three methods are synchronized on the class, so saves and reads do not interleave.
 */
package com.calvemex.warsound.recommended;

import com.ralvilin.util.OtherUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileSerializabelUtil {
	
	public static synchronized void SaveObject(String filePath, String fileName, Object obj) throws Exception {
		File dir = new File(filePath);
		if (!dir.exists()) {
			// Missing parent directories are created so the first save into a fresh path succeeds.
			dir.mkdirs();
		}
		File file = new File(dir, fileName);
		// Written beside the old file, which is replaced only once the new one is whole.
		File tmpFile = new File(dir, fileName + ".tmp");
		ByteArrayOutputStream byteOutPutStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
				byteOutPutStream);
		objectOutputStream.writeObject(obj);
		objectOutputStream.close();
		// The whole serialized form is built in memory before the disk is touched, so a
		// serialization failure leaves existing files as they were.
		byte[] byteArray = OtherUtil.encodeStream(byteOutPutStream.toByteArray());

		FileOutputStream os = new FileOutputStream(tmpFile);
		try {
			os.write(byteArray);
		} finally {
			os.close();
		}
		byteOutPutStream.close();
		if (file.exists()) {
			file.delete();
		}
		tmpFile.renameTo(file);
	}
	
	public static synchronized Object ReadObject(String filePath, String fileName) throws Exception {
		// When getEncryInputStream returns null because of a missing directory or a read error,
		// building the ObjectInputStream throws and the exception reaches the caller.
		ObjectInputStream objectInputStream = new ObjectInputStream(
				getEncryInputStream(filePath, fileName));
		return objectInputStream.readObject();
	}
	
	public static synchronized InputStream getEncryInputStream(String filePath,
			String fileName) {
		int iFilesize;
		InputStream stream = null;
		InputStream sourceStream = null;
		try {
			File dir = new File(filePath);
			if (!dir.exists()) {
				// A missing directory returns null without throwing; a missing file is caught
				// below and also yields null.
				return null;
			}
			File file = new File(dir, fileName);
			sourceStream = new FileInputStream(file);
			iFilesize = sourceStream.available();
			byte[] btBuffer = new byte[iFilesize];
			// The buffer is sized from available(), and the swap runs only if a single read fills
			// it; otherwise the bytes are returned unswapped.
			if (sourceStream.read(btBuffer, 0, iFilesize) == iFilesize) {
				byte b;
				// 交换每个字节的高低4位
				for (int iIndex = 0; iIndex < iFilesize; iIndex++) {
					b = btBuffer[iIndex];
					// Example: 0x3A becomes 0xA3, with the low nibble moved up and the high nibble
					// moved down.
					btBuffer[iIndex] = (byte) (((b & 0x0F) << 4) | ((b & 0xF0) >> 4) & 0x0F);
				}
			}
			sourceStream.close();
			stream = new ByteArrayInputStream(btBuffer, 0, iFilesize);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (sourceStream != null) sourceStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return stream;
	}
}
