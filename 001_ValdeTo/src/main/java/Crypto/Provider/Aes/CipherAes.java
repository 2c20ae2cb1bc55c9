/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using the key and IV that Init
 * fixes at construction. Each call builds a fresh javax.crypto.Cipher from KeySpec and ParSpec, so
 * calls share no cipher state. The String methods convert UTF-8 text to and from uppercase hex
 * through the static helpers in Crypto.Cipher, while the byte methods work on raw arrays. Every
 * failure is printed and turned into a null result.
 */
package Crypto.Provider.Aes;

import Crypto.Provider.CryptoProvider;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherAes implements CryptoProvider {
    public static final String Version = "1.1";

    public static final int Key256 = 256;
    public static final int Key512 = 512;

    private IvParameterSpec ParSpec = null;
    private SecretKeySpec KeySpec = null;
    private final String Mode = "AES/CBC/PKCS5Padding";

    /**
     * The key text is taken as UTF-8 bytes, so a non-ASCII char counts as more than one byte
     * toward the length check.
     */
    public CipherAes(String KeyStr) throws Exception {
        Init(KeyStr.getBytes("UTF-8"));
    }

    public CipherAes(byte[] Key) throws Exception {
        Init(Key);
    }

    protected void Init(byte[] Key) throws Exception {
        byte[] iv16 = {
                0x0, 0x0, 0x0, 0x0,
                0x0, 0x0, 0x0, 0x0,
                0x0, 0x0, 0x0, 0x0,
                0x0, 0x0, 0x0, 0x0
        };

        // Key.length*16 must be 256 or 512, so only 16- or 32-byte keys pass; a 24-byte key gives
        // 384 and is rejected.
        if (Key.length * 16 != Key256 && Key.length * 16 != Key512) {
            throw new Exception("Invalid Key: Length does not match KeySize (256 or 512 Bit)");
        }

        this.ParSpec = new IvParameterSpec(iv16);
        this.KeySpec = new SecretKeySpec(Key, "AES");
    }

    public String Encrypt(String PlainText) {
        String Encrypted = null;

        try {
            javax.crypto.Cipher EnCipher = javax.crypto.Cipher.getInstance(Mode);
            EnCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, KeySpec, ParSpec);
            // String.valueOf turns a null PlainText into the text "null" before encoding. PKCS5
            // padding adds 1 to 16 bytes, so 5 bytes of text give 16 cipher bytes (32 hex chars)
            // and 16 bytes give 64 hex chars.
            byte[] encrypted = EnCipher.doFinal(String.valueOf(PlainText).getBytes("UTF-8"));
            Encrypted = Crypto.Cipher.BytesToHex(encrypted);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return Encrypted;
    }

    public byte[] Encrypt(byte[] OriginalBytes) {
        byte[] Encrypted = null;

        try {
            javax.crypto.Cipher EnCipher = javax.crypto.Cipher.getInstance(Mode);
            EnCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, KeySpec, ParSpec);
            Encrypted = EnCipher.doFinal(OriginalBytes);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return Encrypted;
    }

    public String Decrypt(String CipherText) {
        String PlainText = null;

        try {
            javax.crypto.Cipher DeCipher = javax.crypto.Cipher.getInstance(Mode);
            DeCipher.init(javax.crypto.Cipher.DECRYPT_MODE, KeySpec, ParSpec);
            // The hex is decoded before doFinal. A wrong key or damaged text usually fails the
            // padding check there and yields null.
            byte[] Encrypted = Crypto.Cipher.HexToBytes(CipherText);
            byte[] Decrypted = DeCipher.doFinal(Encrypted);
            PlainText = new String(Decrypted, "UTF-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return PlainText;
    }

    public byte[] Decrypt(byte[] CipherBytes) {
        byte[] Decrypted = null;

        try {
            javax.crypto.Cipher DeCipher = javax.crypto.Cipher.getInstance(Mode);
            DeCipher.init(javax.crypto.Cipher.DECRYPT_MODE, KeySpec, ParSpec);

            Decrypted = DeCipher.doFinal(CipherBytes);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return Decrypted;
    }

}
