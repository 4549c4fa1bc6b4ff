/*
 * Computes MD5 digests of strings, streams and byte arrays as lowercase hexadecimal text, with
 * every path ending in getMd5.
 */
package com.calvemex.warsound.recommended;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {
	public static String getStringMd5(String sourceString){
		// Uses the platform default charset, so the same text can hash differently under another
		// encoding.
		return getMd5(sourceString.getBytes());
	}
	
	public static String getInputStreamMd5(InputStream sourceStream){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
        	byte[] b = new byte[1024];
        	int n;
        	// A read error is swallowed and the digest covers only the bytes read so far; the
        	// stream is closed afterwards.
        	while ((n = sourceStream.read(b)) != -1) {
        	    out.write(b, 0, n);
        	}
        } catch (Exception e) {
		}finally{
			try {
				if(null != sourceStream){
					sourceStream.close();
				}
			} catch (Exception e) {
			}
		}
		return getMd5(out.toByteArray());
	}
	
	public static String getMd5(byte[] sourceBytes){
		StringBuilder buf = new StringBuilder();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(sourceBytes);
			byte[] bytes = md5.digest();
			for (int i = 0; i < bytes.length; i++) {
				String s = Integer.toHexString(0xff & bytes[i]);
				// Single-digit bytes are zero-padded, so 0x0A gives 0a and the result stays at 32
				// characters; if MD5 is unavailable, an empty string is returned.
				if (s.length() == 1) {
					buf.append("0");
				}
				buf.append(s);
			}
		} catch (Exception e) {
		}
		return buf.toString();
	}
	
}
