/*
 * Stand-in for the vendor runtime's digest helper: the digest (java.security.MessageDigest,
 * algorithm by name, e.g. MD5) of a text's UTF-8 bytes, as upper-case hexadecimal.
 */
package com.velvora.are.security;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

public final class MessageDigest {

	private MessageDigest() {
	}

	public static String getDigestAsUpperHexString(String algorithm, String text) {
		byte[] digest;
		try {
			digest = java.security.MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unknown digest algorithm: " + algorithm, e);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
