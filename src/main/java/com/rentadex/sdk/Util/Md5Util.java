/*
 * Gives a lowercase hex MD5 of UTF-8 text, plus a reversible AES encryption, Base64-encoded
 * without line wraps, for passwords kept on the device. Every method catches its own exceptions,
 * prints the trace and returns an empty string, so callers can't tell a failure from empty output.
 */
package com.rentadex.sdk.Util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * md5摘要，以及本地保存密码用的加解密
 *
 */
public class Md5Util {
	/** 本地密码加密用的密钥种子 */
	private static final String KEY_SEED = "com.rentadex.sdk.account";

	/**
	 * 计算md5
	 * 
	 * @return 小写十六进制的md5串
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff makes the byte unsigned so %02x always gives two digits: byte -1
				// becomes ff and byte 10 becomes 0a.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 加密密码，用于保存到本地
	 */
	public static String encrypt(String text) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 解密本地保存的密码
	 */
	public static String decrypt(String text) {
		try {
			// Must mirror encrypt, with the same Base64 flag and key. Text that did not come from
			// encrypt fails decoding or padding and yields "".
			byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		// The key is the 16-byte MD5 of KEY_SEED, so AES-128, and each call derives the same key.
		// Changing the seed makes earlier stored passwords undecryptable.
		byte[] key = MessageDigest.getInstance("MD5").digest(KEY_SEED.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
