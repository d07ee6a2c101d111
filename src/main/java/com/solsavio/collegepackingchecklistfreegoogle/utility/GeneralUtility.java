/*
 * Static helpers for checking and parsing values, reading the time, making ids and hashing with
 * MD5.
 */
package com.solsavio.collegepackingchecklistfreegoogle.utility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GeneralUtility {

	/**
	 * Stands for "no quantity" and "no amount", as the schema's -1999999.0 defaults.
	 */
	public static final float NO_VALUE = -1.999999E06F;

	public static boolean isValid(String value) {
		return value != null && value.length() > 0;
	}

	public static boolean isValid(float value) {
		// Exact float comparison: only NO_VALUE itself is invalid, so 0, NaN and -2000000 all
		// count as valid.
		return value != NO_VALUE;
	}

	public static float getFloatValue(String value) {
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			return NO_VALUE;
		}
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// A BigInteger with signum 1 keeps the digest positive, and %032x pads leading zeros,
			// so the hex always has 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only turns the checked exception into
			// an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
