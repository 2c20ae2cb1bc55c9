/*
 * Wraps a chosen block-cipher provider behind one encrypt/decrypt API, and adds hex helpers and a
 * light byte-shifting scheme for marshalling strings. The constructors pick Cipher3Des or
 * CipherAes from the Provider value, and every Encrypt/Decrypt call is forwarded to that single
 * Implementor. ParMarshal turns a string into bytes whose first byte records a random shift, and
 * rotates them through PlaneRotor. The PunMarshal overloads read that first byte back and run
 * PlaneRotor in reverse to rebuild the text. The static hex helpers are also used by the
 * providers.
 */
package Crypto;

import Crypto.Provider.Aes.CipherAes;
import Crypto.Provider.CryptoProvider;
import Crypto.Provider.Des.Cipher3Des;

public class Cipher {
    public static final String Version = "1.8";

    public enum Provider {
        DES,
        AES
    }

    /**
     * UniCode picks the marshal layout. When true, each char takes two bytes, low byte first,
     * after a two-byte header. When false, each char is cut to its low byte after a one-byte
     * header. Both constructors leave it false.
     */
    private boolean UniCode = false;
    private CryptoProvider Implementor = null;

    /**
     * A null Method makes the switch throw NullPointerException. Both enum values are handled, so
     * Implementor is set after a normal return. Key errors from the provider propagate as
     * exceptions.
     */
    public Cipher(Provider Method, String KeyStr) throws Exception {
        switch (Method) {
            case DES:
                this.UniCode = false;
                this.Implementor = new Cipher3Des(KeyStr);
                break;

            case AES:
                this.Implementor = new CipherAes(KeyStr);
                break;
        }
    }

    public Cipher(Provider Method, byte[] Key) throws Exception {
        switch (Method) {
            case DES:
                this.UniCode = false;
                this.Implementor = new Cipher3Des(Key);
                break;

            case AES:
                this.Implementor = new CipherAes(Key);
                break;
        }
    }

    /**
     * Maps the provider to a short numeric tag, "1" for Cipher3Des and "2" for CipherAes, and null
     * only if Implementor is neither.
     */
    public String GetMethodID() {
        if (Implementor instanceof Cipher3Des) {
            return "1";
        } else if (Implementor instanceof CipherAes) {
            return "2";
        } else {
            return null;
        }
    }

    public String Encrypt(String PlainText) {
        return Implementor.Encrypt(PlainText);
    }

    public byte[] Encrypt(byte[] OriginalBytes) {
        return Implementor.Encrypt(OriginalBytes);
    }

    public String Decrypt(String CipherText) {
        return Implementor.Decrypt(CipherText);
    }

    public byte[] Decrypt(byte[] CipherBytes) {
        return Implementor.Decrypt(CipherBytes);
    }

    /**
     * Each byte is masked to 0..255, written as two zero-padded hex digits, and the whole text is
     * uppercased. For example, {5, -1} gives "05FF", so the result is twice the input length.
     */
    public static String BytesToHex(byte[] Bytes) {
        StringBuilder Builder = new StringBuilder(Bytes.length << 1);
        for (int idx = 0; idx < Bytes.length; idx++) {
            if ((Bytes[idx] & 0xFF) < 0x10) {
                Builder.append("0");
            }
            Builder.append(Long.toString(Bytes[idx] & 0XFF, 16));

        }
        return Builder.toString().toUpperCase();
    }

    /**
     * Reads two characters per byte, high nibble first, in either case, so "0aFF" gives {0x0A,
     * (byte)0xFF}. A trailing odd character is ignored because the length is halved.
     */
    public static byte[] HexToBytes(String HexText) {
        int len2 = HexText.length() >> 1;
        byte[] Bytes = new byte[len2];

        for (int idx = 0, cix = 0; idx < len2; idx++) {
            Bytes[idx] = (byte) ((Character.digit(HexText.charAt(cix++), 16) << 4)
                    + Character.digit(HexText.charAt(cix++), 16));
        }
        return Bytes;
    }

    // Shifts and XORs every byte by Shi; Rof selects the forward direction,
    // which yields null when a byte would become zero.
    public static byte[] PlaneRotor(byte[] Org, int Shi, boolean Rof) {
        byte[] Res = Org;
        int val;
        // Shifts outside 0..255 are treated as 0, and a zero shift returns Org itself rather than
        // a new array.
        if (Shi < 0 || Shi > 0xFF) {
            Shi = 0;
        }

        if (Shi != 0) {
            Res = new byte[Org.length];
            for (int idx = 0; idx < Org.length; idx++) {
                val = Org[idx];
                // The forward direction subtracts Shi, wrapping into the signed byte range, then
                // XORs with Shi. The reverse direction XORs then adds, and the (byte) cast drops
                // any overflow. With Shi 3 and byte 0x41: 65-3=62 and 62^3=61, then back 61^3=62
                // and 62+3=65.
                if (Rof) {
                    val = val - Shi;
                    if (val < -128) {
                        val += 256;
                    }

                    val = val ^ Shi;
                    if ((val & 0xFF) == 0) {
                        Res = null;
                        break;
                    }
                } else {
                    val = val ^ Shi;
                    val = val + Shi;
                    if (val >= 256) {
                        val -= 256;
                    }
                }

                Res[idx] = (byte) val;
            }
        }

        return Res;
    }

    // The first byte carries the shift; falls back to an unshifted buffer
    // when no random shift avoids zero bytes.
    public byte[] ParMarshal(String Parm) {
        int shi = 0;
        int len = Parm.length();
        byte[] Res = null;
        byte[] Tfm = null;

        // Layout: byte 0 is the shift, byte 1 is the 0xFF marker, then two bytes per char, low
        // byte first.
        if (UniCode) {
            Tfm = new byte[(len + 1) << 1];
            for (int idx = 0, bix = 2; idx < len; idx++) {
                char chr = Parm.charAt(idx);
                Tfm[bix++] = (byte) (chr);
                Tfm[bix++] = (byte) (chr >> 8);
            }

            Tfm[1] = (byte) 0xFF;
        } else {
            // Byte 0 holds the shift and each char keeps only its low 8 bits, so chars above 255
            // do not come back unchanged.
            Tfm = new byte[(len + 1)];
            for (int idx = 0; idx < len; idx++) {
                Tfm[idx + 1] = (byte) Parm.charAt(idx);
            }
        }

        // Up to five random shifts are tried: the first three from 1..254, the last two from
        // 128..254. Byte 0 is set to the shift before rotation, and PlaneRotor maps a byte equal
        // to the shift back to itself. For 200: -56-200 wraps to 0, and 0^200=200. The receiver
        // therefore reads the shift unchanged from byte 0.
        for (int idx = 0; idx < 5; idx++) {
            if (idx < 3) {
                shi = ((int) (Math.random() * 254)) + 1;
            } else {
                shi = ((int) (Math.random() * 127)) + 128;
            }

            Tfm[0] = (byte) shi;
            Res = PlaneRotor(Tfm, shi, true);
            if (Res == null) {
                continue;
            } else {
                break;
            }
        }

        // With 0 stored in byte 0, PunMarshal passes a zero shift to PlaneRotor, which returns the
        // data as is, so this fallback still decodes.
        if (Res == null) {
            Tfm[0] = 0;
            Res = Tfm;
        }

        return Res;
    }

    /**
     * Treats each char of Parm as one byte, its low 8 bits. The first char gives the shift in
     * 0..255 and the rest are rotated back. Input shorter than two chars gives "".
     */
    public String PunMarshal(String Parm) {
        int len = Parm.length() - 1;

        if (len >= 1) {
            StringBuffer Buf = new StringBuffer(len);
            int shi = (byte) Parm.charAt(0);
            if (shi < 0) {
                shi += 256;
            }

            if (UniCode) {
                byte[] Tfm = new byte[len << 1];
                for (int idx = 0, bix = 0; idx < len; ) {
                    char chr = Parm.charAt(++idx);
                    Tfm[bix++] = (byte) (chr);
                    Tfm[bix++] = (byte) (chr >> 8);
                }

                byte[] Res = PlaneRotor(Tfm, shi, false);
                for (int idx = 0, bix = 0; idx < len; ) {
                    Buf.append((char) ((Res[bix++] & 0xFF) + ((Res[bix++] & 0xFF) << 8)));
                    idx++;
                }
            } else {
                byte[] Tfm = new byte[len];
                for (int idx = 0; idx < len; idx++) {
                    Tfm[idx] = (byte) Parm.charAt(idx + 1);
                }

                byte[] Res = PlaneRotor(Tfm, shi, false);
                for (int idx = 0; idx < len; idx++) {
                    Buf.append((char) (Res[idx] & 0xFF));
                }
            }
            return Buf.toString();
        } else {
            return "";
        }
    }

    /**
     * Parm[0] holds the shift, and an empty array throws ArrayIndexOutOfBoundsException. For
     * example, {3, 0x3D} rotates 0x3D back to 0x41 and returns "A", the inverse of ParMarshal("A")
     * with shift 3.
     */
    public String PunMarshal(byte[] Parm) {
        int len;
        int shi;
        shi = Parm[0];
        if (shi < 0) {
            shi += 256;
        }

        if (UniCode) {
            // Skips the shift and marker bytes and needs at least one char's two bytes; shorter
            // input falls through to "".
            if ((len = Parm.length - 2) >= 2) {
                StringBuffer Buf = new StringBuffer(len >> 1);
                byte[] Tfm = new byte[len];
                for (int idx = 0; idx < len; idx++) {
                    Tfm[idx] = (byte) Parm[idx + 2];
                }

                byte[] Res = PlaneRotor(Tfm, shi, false);
                for (int bix = 0; bix < len; ) {
                    Buf.append((char) ((Res[bix++] & 0xFF) + ((Res[bix++] & 0xFF) << 8)));
                }

                return Buf.toString();
            }
        } else {
            if ((len = Parm.length - 1) >= 1) {
                byte[] Tfm = new byte[len];
                StringBuffer Buf = new StringBuffer(len);
                for (int idx = 0; idx < len; idx++) {
                    Tfm[idx] = (byte) Parm[idx + 1];
                }

                byte[] Res = PlaneRotor(Tfm, shi, false);
                for (int idx = 0; idx < len; idx++) {
                    Buf.append((char) (Res[idx] & 0xFF));
                }

                return Buf.toString();
            }
        }

        return "";
    }
}
