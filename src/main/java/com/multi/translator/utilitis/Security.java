/*
 * Singleton that decrypts hex-encoded AES ciphertext. The key is the first 16 characters of a
 * string returned by the native "tokens" library, read once in the constructor. initialize must
 * run before getInstance returns non-null and before decrypt has a key.
 */
package com.multi.translator.utilitis;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Security {

    public static native String bakeAtoken();
    /**
     * Static, so the key is shared by the whole process even though setToken is an instance
     * method.
     */
    private static String token;

    private static Security instance = null;
    static
    {
        System.loadLibrary("tokens");
    }

    private Security(Context context)
    {
        String val = AppUtils.truncateTo16(bakeAtoken());
        setToken(val);

    }

    public static void initialize(Context context)
    {
        // Later calls keep the existing instance and do not read the key again.
        if (instance == null)
            instance = new Security(context);
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    private String decryptHex(String key, String hexCipherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // getBytes uses the platform charset; 16 ASCII characters become 16 bytes, which selects
        // AES-128.
        byte[] result = aesDecrypt(key.getBytes(), hexToBytes(hexCipherText));
        return new String(result);
    }

    private byte[] aesDecrypt(byte[] key, byte[] encodedBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // "AES" with no mode or padding leaves both to the provider's defaults, so the ciphertext
        // must have been made with the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(encodedBytes);
    }

    /**
     * Reads two hex digits per byte: "0aff" gives {0x0A, (byte) 0xFF}. byteValue wraps 255 to -1.
     * A trailing odd digit is ignored.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            bts[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bts;
    }

    public static Security getInstance()
    {
        return instance;
    }

    /**
     * Any failure, such as a null key, bad hex or a wrong key or padding, is printed and returns
     * an empty string instead of throwing.
     */
    public String decrypt(String cipherText)
    {
        String cval = "";
        try {
            cval = decryptHex(this.token, cipherText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cval;
    }

}
