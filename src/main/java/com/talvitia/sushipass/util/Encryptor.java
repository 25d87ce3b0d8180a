/*
 * Provides AES-GCM encryption under one app-wide AES key. getKey creates a 256-bit key on first
 * use, stores it Base64-encoded in private preferences, and rebuilds it from there on later calls.
 * encrypt and decrypt use the layout of a 12-byte IV followed by the cipher text and its tag.
 */
package com.talvitia.sushipass.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.quarotia.QuarotiaFlutterApplication;

/**
 * Encrypts the stored password with AES/GCM under a master key that is made once per install and
 * kept in the app's private preferences.
 */
public class Encryptor
{
	private static final String PREFS_NAME = "encryptor";
	private static final String KEY_MASTER = "master_key";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/**
	 * Synchronized so that two first calls cannot each generate and store a different key.
	 */
	public static synchronized Key getKey() throws GeneralSecurityException
	{
		// Requires the application instance to exist. If the stored key is cleared, a new one is
		// made and earlier cipher texts no longer decrypt.
		Context context = QuarotiaFlutterApplication.Companion.getInstance();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY_MASTER, null);
		if (stored == null)
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			// commit writes synchronously, so the key is stored before it is first returned.
			prefs.edit().putString(KEY_MASTER, stored).commit();
		}
		return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}

	/**
	 * @return a fresh IV followed by the cipher text.
	 */
	public static byte[] encrypt(byte[] plain, Key key) throws GeneralSecurityException
	{
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV per call, because GCM needs a distinct IV for each message under one
		// key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		// The doFinal output ends with the 16-byte tag, so 10 plain bytes give 26, or 38 bytes in
		// total with the IV.
		byte[] sealed = cipher.doFinal(plain);
		return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
	}

	public static byte[] decrypt(byte[] encrypted, Key key) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 12 bytes are taken as the IV and the rest as cipher text with tag. Input
		// shorter than 28 bytes throws.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
		// A wrong key or altered bytes fail the tag check and throw instead of returning data.
		return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
	}
}
