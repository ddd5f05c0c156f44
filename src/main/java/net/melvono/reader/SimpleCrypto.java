/*
 * Seals text with a fresh random IV and opens it again: encrypt and decrypt both call cipher,
 * which derives the key from seed, so text opens only with the seed it was sealed with.
 */
package net.melvono.reader;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// 章节加密保存: AES-GCM, 密钥取自 seed 的 SHA-256, 结果为单行 Base64 (随机 IV 在前)
public class SimpleCrypto {
	private static final int IV_LENGTH = 12;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		// GCM appends a 16-byte tag, so 5 UTF-8 bytes become 21, and result holds 12 + 21 = 33
		// bytes, 44 Base64 characters.
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		byte[] result = new byte[IV_LENGTH + enc.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(enc, 0, result, IV_LENGTH, enc.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	// 不是 encrypt 生成的文本会抛出异常
	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] enc = Base64.decode(encrypted, Base64.NO_WRAP);
		// cipher takes the IV from enc's first 12 bytes and only the rest goes to doFinal, where a
		// wrong seed fails the tag check.
		byte[] dec = cipher(Cipher.DECRYPT_MODE, seed, enc).doFinal(enc, IV_LENGTH, enc.length - IV_LENGTH);
		return new String(dec, "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// Only the first 16 of the 32 digest bytes are used, which makes an AES-128 key.
		c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv, 0, IV_LENGTH));
		return c;
	}
}
