package com.talvovik.EncryptionAPI;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the stored object-storage secret: AES in ECB mode without padding, keyed with the key
 * string's bytes cut or zero-padded to 16 bytes. The caller cuts the result to the stored length.
 */
public class EncryptionAPI {

	SecretKeySpec secretKeySpec;

	public void Initialize(String key)
	{
		// Arrays.copyOf always gives a 16-byte AES key: a 20-byte key loses its last 4 bytes, and
		// a 10-byte key gains 6 zero bytes.
		secretKeySpec = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
	}

	/**
	 * Returns "" when the text cannot be decrypted, for example when its length is not a multiple
	 * of 16.
	 */
	public String decrypt(byte[] cipherText)
	{
		String plainText = "";
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			// With NoPadding the output is as long as the input, so any fill bytes stay until the
			// caller cuts them.
			plainText = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plainText;
	}
}
