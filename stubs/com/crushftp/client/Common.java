// Stand-in for the host server's com.crushftp.client.Common, which is not to be had here:
// only the members that the plug-in calls.
package com.crushftp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common {

	/** The host's fixed key for the passwords it stores. */
	private static final String HOST_KEY = "crushftp.client.Common.encryptDecrypt";

	/** Decodes %XX escapes as UTF-8; a '+' stays as it is. */
	public static String url_decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * AES under the host's fixed key, the cipher text in Base64. Decrypting a text that is not
	 * such a cipher text gives it back unchanged.
	 */
	public static String encryptDecrypt(String s, boolean encrypt) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			byte[] key = MessageDigest.getInstance("SHA-256").digest(HOST_KEY.getBytes(StandardCharsets.UTF_8));
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
			if (encrypt) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			if (encrypt) {
				throw new IllegalStateException(e);
			}
			return s;
		}
	}

	/** Copies in to out in the caller's thread (the plug-in never asks for an async copy). */
	public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean closeInput, boolean closeOutput) throws IOException {
		try {
			in.transferTo(out);
		} finally {
			if (closeInput) {
				in.close();
			}
			if (closeOutput) {
				out.close();
			}
		}
	}

	public static void log(String tag, int level, String s) {
		System.out.println(tag + ": " + s);
	}

	public static void log(String tag, int level, Exception e) {
		System.out.println(tag + ": " + e);
		e.printStackTrace(System.out);
	}
}
