/*
 * Exposes byte-array token functions implemented in the native "tokens" library, which the static
 * block loads before any call, plus a hex encoder for such arrays.
 */
package com.multi.translator.utilitis;

public class Authenticator {

    public static native byte [] accesstoken(String key);
    public static native byte [] passingtoken();


    static
    {
        System.loadLibrary("tokens");
    }

   /**
    * Lowercase hex with two digits per byte, so {0x0A, (byte) 0xFF} gives "0aff". Null or empty
    * input returns null, not an empty string.
    */
   public static String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        StringBuilder hexString = new StringBuilder();

        for (byte b : bytes) {
            // Masking maps negative bytes to 0–255, so (byte) 0xFF becomes 255 instead of -1.
            int currentValue = b & 0xFF;

            // Pads values below 16 with a leading zero, so that 0x0A gives "0a" and not "a".
            if (currentValue < 0x10) {
                hexString.append("0");
            }

            hexString.append(Long.toHexString(currentValue));
        }

        return hexString.toString();
    }



}
