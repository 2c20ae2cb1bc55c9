package Crypto.Provider;

// Schnittstelle eines Verschluesselungsverfahrens, das Crypto.Cipher auswaehlt.
// Texte werden als Hex-Text verschluesselt (siehe Cipher.BytesToHex/HexToBytes).
public interface CryptoProvider
{
	String Encrypt(String PlainText);

	byte[] Encrypt(byte[] OriginalBytes);

	String Decrypt(String CipherText);

	byte[] Decrypt(byte[] CipherBytes);
}
