/*
 * Encrypts strings to Base64 text with AES in CBC mode and decrypts them back, using a key derived
 * by PBKDF2 from fixed constants. Both public methods rebuild the same key and IV on every call,
 * so text from encryptData decrypts only with decryptData under the same constants.
 */
package com.cynevio.mobile.misc;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
	
	private static final String CYPHER_INSTANCE = "AES/CBC/PKCS5Padding";
	private static final String ALGORITHM = "AES";
	private static final String SECRET_KEY_INSTANCE = "PBKDF2WithHmacSHA1";
	private static final String AES_SALT = "PLACEHOLDER_SALT";
	/**
	 * Key length in bits given to PBEKeySpec; 128 bits yields a 16-byte AES key.
	 */
	private static final int KEY_SIZE = 128;
	private static final int PSWD_ITERATIONS = 10;
	/**
	 * Its 16 characters give the 16 bytes that CBC needs as an AES block IV.
	 */
	private static final String INITIALIZATION_VECTOR = "8119745113154120";
	private static final String SECRET_TEXT_INSTANCE = "PLACEHOLDER_SECRET";

	private static final String TAG = LogUtils.makeLogTag(CryptoUtil.class);

	/**
	 * @param textToEncrypt
	 * @return encrypted text
	 * 
	 * Encrypt the passed in string.
	 */
	public static String encryptData(final String textToEncrypt) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(getRaw(SECRET_TEXT_INSTANCE, AES_SALT), ALGORITHM);
		Cipher cipher = Cipher.getInstance(CYPHER_INSTANCE);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(INITIALIZATION_VECTOR.getBytes()));
		// DEFAULT flags wrap the Base64 output into lines, and decryptData decodes with the same
		// flags.
		return Base64.encodeToString(cipher.doFinal(textToEncrypt.getBytes()), Base64.DEFAULT);
	}

	/**
	 * @param textToDecrypt
	 * @return decrypted text
	 * 
	 * Decrypt the passed in string.
	 */
	public static String decryptData(final String textToDecrypt) throws Exception {
		byte[] encryted_bytes = Base64.decode(textToDecrypt, Base64.DEFAULT);
		SecretKeySpec skeySpec = new SecretKeySpec(getRaw(SECRET_TEXT_INSTANCE, AES_SALT), ALGORITHM);
		Cipher cipher = Cipher.getInstance(CYPHER_INSTANCE);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(INITIALIZATION_VECTOR.getBytes()));
		// doFinal strips the PKCS5 padding and throws if the input is not a multiple of 16 bytes
		// or the padding is bad.
		byte[] decrypted = cipher.doFinal(encryted_bytes);
		return new String(decrypted, "UTF-8");
	}
   
   /**
    * @param pbePassword
    * @param salt
    * @return byte[]
    * 
    * Generate AES key raw encoded
    */
	private static byte[] getRaw(final String pbePassword, final String salt) {
		// Stays empty if derivation fails, and SecretKeySpec in the callers then throws
		// IllegalArgumentException.
		byte[] encodedKey = new byte[0];
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_INSTANCE);
			KeySpec spec = new PBEKeySpec(pbePassword.toCharArray(),
					                              salt.getBytes(), PSWD_ITERATIONS, KEY_SIZE);
         	SecretKey tmp = factory.generateSecret(spec);
			// Raw derived bytes, 16 of them here because KEY_SIZE is 128.
			encodedKey = tmp.getEncoded();
		} catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
			Log.e(TAG, "Cryptography algorithm exception: " + e);
		}
		return encodedKey;
	}
}
