package com.lanrevan.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Signs a request: the MD5 hex digest of the signed string.
 */
public class Encryptor {

	public static String encrypt(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
