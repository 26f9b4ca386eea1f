package cn.mivevex.doctor.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible encoding of the login password agreed with the server: Base64 of
 * password + "\n" + token.
 */
public class MivevexEncrypt {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String password, String token) {
		return Base64.encodeToString((password + "\n" + token).getBytes(UTF8), Base64.NO_WRAP);
	}

	/**
	 * Returns {password, token}.
	 */
	public static String[] decipher(String encrypted) {
		return new String(Base64.decode(encrypted, Base64.NO_WRAP), UTF8).split("\n", 2);
	}
}
