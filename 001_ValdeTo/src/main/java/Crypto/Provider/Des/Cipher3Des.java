/*
 * Wraps the JCE DESede cipher behind CryptoProvider. The constructors check and widen the key once
 * into KeySpec and ParSpec, and every Encrypt or Decrypt call then goes through Run. The String
 * variants encode text as UTF-8 and turn cipher bytes into hex and back through Crypto.Cipher. The
 * byte variants pass data straight through. Any failure inside Run gives null instead of an
 * exception, so callers must check every result for null.
 */
package Crypto.Provider.Des;

import Crypto.Provider.CryptoProvider;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Triple-DES (DESede/CBC/PKCS5Padding, IV aus Nullen); Gegenstueck zu CipherAes.
// Ein 16-Byte-Schluessel wird als K1 K2 K1 auf 24 Byte ergaenzt.
public class Cipher3Des implements CryptoProvider
{
	private IvParameterSpec ParSpec = null;
	private SecretKeySpec KeySpec = null;
	private final String Mode = "DESede/CBC/PKCS5Padding";

	public Cipher3Des(String KeyStr) throws Exception
	{
		// The key is taken as its UTF-8 bytes, so the byte length must be 16 or 24, not the
		// character count: 16 ASCII characters pass, and so do 8 two-byte characters.
		Init(KeyStr.getBytes(StandardCharsets.UTF_8));
	}

	public Cipher3Des(byte[] Key) throws Exception
	{
		Init(Key);
	}

	protected void Init(byte[] Key) throws Exception
	{
		byte[] Key24 = new byte[24];

		if (Key.length != 16 && Key.length != 24)
		{
			throw new Exception("Invalid Key: Length does not match KeySize (128 or 192 Bit)");
		}

		System.arraycopy(Key, 0, Key24, 0, Key.length);
		if (Key.length == 16)
		{
			// For a 16-byte key, bytes 0 to 7 are copied again into positions 16 to 23 of the
			// 24-byte key.
			System.arraycopy(Key, 0, Key24, 16, 8);
		}

		// CBC needs an IV of one 8-byte DES block; here it is all zero bytes.
		this.ParSpec = new IvParameterSpec(new byte[8]);
		this.KeySpec = new SecretKeySpec(Key24, "DESede");
	}

	// Fuehrt Ver- oder Entschluesselung aus; bei Fehlern null
	private byte[] Run(int OpMode, byte[] Data)
	{
		try
		{
			// A new Cipher is built for each call, so no cipher state carries over from one
			// operation to the next.
			javax.crypto.Cipher Worker = javax.crypto.Cipher.getInstance(Mode);
			Worker.init(OpMode, KeySpec, ParSpec);
			return Worker.doFinal(Data);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public String Encrypt(String PlainText)
	{
		// String.valueOf turns a null PlainText into the text "null", which is then encrypted
		// instead of being rejected.
		byte[] Encrypted = Run(javax.crypto.Cipher.ENCRYPT_MODE, String.valueOf(PlainText).getBytes(StandardCharsets.UTF_8));
		return (Encrypted != null) ? Crypto.Cipher.BytesToHex(Encrypted) : null;
	}

	public byte[] Encrypt(byte[] OriginalBytes)
	{
		return Run(javax.crypto.Cipher.ENCRYPT_MODE, OriginalBytes);
	}

	public String Decrypt(String CipherText)
	{
		byte[] Decrypted = (CipherText != null) ? Run(javax.crypto.Cipher.DECRYPT_MODE, Crypto.Cipher.HexToBytes(CipherText)) : null;
		return (Decrypted != null) ? new String(Decrypted, StandardCharsets.UTF_8) : null;
	}

	public byte[] Decrypt(byte[] CipherBytes)
	{
		return Run(javax.crypto.Cipher.DECRYPT_MODE, CipherBytes);
	}
}
