/*
 * Keeps string values in the app's default shared preferences, encrypted with an RSA key pair held
 * in the Android keystore under the package name as alias. The constructor fetches that key entry
 * once and creates the pair on first use. Every later read and write reuses that entry. putString
 * encrypts with the certificate's public key and stores Base64 text, and getString decodes that
 * text and decrypts it with the private key. Without a key entry, putString writes nothing and
 * getString returns an empty string, while removeString deletes the preference without touching
 * the key.
 */
package com.sybevia.sharks3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

//-------------------------------------------------------------------------------------------------
final class SecureStorage
{
	//---------------------------------------------------------------------------------------------

	private Context						mContext;
	/**
	 * Null when keystore access or key creation failed; putString then writes nothing and
	 * getString returns an empty string.
	 */
	private KeyStore.Entry				mKeystoreEntry;
	private SharedPreferences			mSharedPrefs;

	//---------------------------------------------------------------------------------------------

	SecureStorage()
	{
		// The context must be set first, because getKeystoreEntry reads it for the alias and for
		// the generator spec.
		mContext = SharksApplication.getContext();
		mKeystoreEntry = getKeystoreEntry();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	//---------------------------------------------------------------------------------------------

	private static byte[] decryptUsingKey(PrivateKey privateKey, byte[] cipherText)
	{
		byte[] result = null;

		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			result = cipher.doFinal(cipherText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	//---------------------------------------------------------------------------------------------

	private static byte[] encryptUsingKey(PublicKey publicKey, byte[] plainText)
	{
		byte[] result = null;

		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			result = cipher.doFinal(plainText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	//---------------------------------------------------------------------------------------------

	private KeyStore.Entry getKeystoreEntry()
	{
		KeyStore.Entry result = null;

		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The Android keystore must be loaded before any lookup; it takes no stream or
			// password.
			keyStore.load(null);

			final String alias = mContext.getPackageName();

			// The pair is generated only when the alias is absent; later runs read back the same
			// key, so values stored earlier stay readable.
			if (!keyStore.containsAlias(alias))
			{
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

				Calendar start = Calendar.getInstance(Locale.ENGLISH);
				Calendar end = Calendar.getInstance(Locale.ENGLISH);
				// The self-signed certificate is valid from now for 40 years.
				end.add(Calendar.YEAR, 40);

				keyGen.initialize(new KeyPairGeneratorSpec.Builder(mContext)
									  .setAlias(alias)
									  .setSubject(new X500Principal("CN=" + alias))
									  .setSerialNumber(BigInteger.ONE)
									  .setStartDate(start.getTime())
									  .setEndDate(end.getTime()).build());

				// The generated pair is saved in the keystore under the alias, so it is read back
				// below instead of using the return value.
				keyGen.generateKeyPair();
			}

			// Any exception from loading, generating or reading the key leaves the result null.
			result = new KeyStore.PrivateKeyEntry(
				(PrivateKey) keyStore.getKey(alias, null),
				new Certificate[] { keyStore.getCertificate(alias) });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	//---------------------------------------------------------------------------------------------

	private String readSharedPreferences(String key)
	{
		// A missing key reads as an empty string, which getString treats as nothing stored.
		return mSharedPrefs.getString(key, "");
	}

	//---------------------------------------------------------------------------------------------

	private void writeSharedPreferences(String key, String value)
	{
		SharedPreferences.Editor sharedPrefsEditor = mSharedPrefs.edit();
		sharedPrefsEditor.putString(key, value);
		// commit writes synchronously before returning.
		sharedPrefsEditor.commit();
	}

	//---------------------------------------------------------------------------------------------

	String getString(String key)
	{
		String encryptedText = readSharedPreferences(key);

		if (!encryptedText.isEmpty() && mKeystoreEntry != null)
		{
			if (mKeystoreEntry instanceof KeyStore.PrivateKeyEntry)
			{
				// Reverses the Base64 encoding applied in putString.
				byte[] cipherText = Base64.decode(encryptedText.getBytes(), Base64.DEFAULT);
				byte[] decryptedBytes = decryptUsingKey(
					((KeyStore.PrivateKeyEntry) mKeystoreEntry).getPrivateKey(),
					cipherText);

				// Null means decryption threw, for example on text written under a different key;
				// the caller then gets an empty string.
				if (decryptedBytes != null)
					return new String(decryptedBytes);
			}
		}

		return "";
	}

	//---------------------------------------------------------------------------------------------

	void putString(String key, String string)
	{
		if (mKeystoreEntry != null)
		{
			if (mKeystoreEntry instanceof KeyStore.PrivateKeyEntry)
			{
				// Text is turned into bytes with the platform default charset, the same charset
				// the new String call uses when decrypting.
				byte[] cipherText = encryptUsingKey(
					((KeyStore.PrivateKeyEntry) mKeystoreEntry).getCertificate().getPublicKey(),
					string.getBytes());

				// A value too long for one RSA block cannot be encrypted, and is not written.
				if (cipherText == null)
					return;

				byte[] converted = Base64.encode(cipherText, Base64.DEFAULT);
				writeSharedPreferences(key, new String(converted));
			}
		}
	}

	//---------------------------------------------------------------------------------------------

	void removeString(String key)
	{
		SharedPreferences.Editor sharedPrefsEditor = mSharedPrefs.edit();
		sharedPrefsEditor.remove(key);
		sharedPrefsEditor.commit();
	}

	//---------------------------------------------------------------------------------------------
}

//-------------------------------------------------------------------------------------------------
