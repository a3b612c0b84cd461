/*
 * Computes the MD5 of a file by streaming it through MessageDigest in 8 KB chunks, then formats
 * the 16-byte result as 32 hex characters.
 */
package com.dorvira.android.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {

	/**
	 * Lowercase hex MD5 of the file's bytes.
	 */
	public static String getMD5Checksum(String filePath) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(filePath);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of file. An empty file skips the loop and still yields a full
			// 32-character digest.
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

}
