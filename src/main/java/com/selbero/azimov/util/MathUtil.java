package com.selbero.azimov.util;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * String, hashing and number-parsing helpers.
 */
public class MathUtil {
    static final String TAG = "Math";
    public static final Random RANDOM = new Random();
    static final String HEX = "0123456789abcdef";

    /**
     * Return a random string of limited length
     *
     * @param max
     * @return
     */
    public static String random_string(int max) {
        // Produces a string of exactly max characters.
        return random_string(max, max);
    }

    /**
     * Return a random string
     *
     * @param min
     * @param max
     * @return
     */
    public static String random_string(int min, int max) {
        StringBuffer result = new StringBuffer();

        // Length is uniform in [min, max]; min 4, max 8 gives nextInt(5), so 4 to 8 characters.
        // max must be at least min, or nextInt gets a bound below 1 and throws.
        int length = min + RANDOM.nextInt(max - min + 1);

        // The 58 codes also include the six punctuation characters that sit between 'Z' and 'a'.
        for (int ii = 0; ii < length; ++ii) {
            // characters from 'A' (65) up to 'z' (122)
            result.append(new String(new byte[]{(byte) (RANDOM.nextInt(58) + 65)}));
        }

        return result.toString();
    }

    /**
     * URL encode a string into a buffer into some series of bytes, not necessarily char.
     *
     * @param s Input String
     * @return URL escaped string
     */
    public static String urlEncoded(String s) {
        StringBuffer sb = new StringBuffer();

        byte[] asciiBytes;
        try {
            // Works on UTF-8 bytes, so "é" becomes "%C3%A9" and a space becomes '+'.
            asciiBytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            asciiBytes = s.getBytes();
            Logger.e(TAG + ".url_encoded(" + s + ")", e.toString());
        }

        for (int ii = 0, length = asciiBytes.length; ii < length; ++ii) {
            // Masking stops bytes above 0x7F from turning negative, so they still come out as two
            // hex digits.
            char ch = (char) (asciiBytes[ii] & 0xFF);

            if (ch == ' ') {
                sb.append('+');
            } else if ((ch >= 'A' && ch <= 'Z') /* A-Z */
                    || (ch >= 'a' && ch <= 'z') /* a-z */
                    || Character.isDigit(ch) /* 0-9 */
                    || ".-~_".indexOf(ch) >= 0 /* .-~_        -- safe */) {
                sb.append(ch);
            }
            else {
                // Always two uppercase hex digits, e.g. 0x0A gives "%0A".
                sb.append('%').append(String.format("%02X", (int) ch));
            }
        }

        return sb.toString();
    }

    /**
     * Encode an array of bytes as a Hex string
     *
     * @param binary Array of bytes
     * @return String representation, in hex
     */
    public static String hexEncoded(byte[] binary) {
        // Two lowercase hex characters per byte, e.g. {0x0A, 0xAF} gives "0aaf".
        byte[] result = new byte[binary.length * 2];

        for (int ii = 0, nth = 0, length = binary.length; ii < length; ++ii) {
            byte ch = binary[ii];
            // The shift sign-extends negative bytes, but the mask keeps only the high nibble: 0xAF
            // (-81) >> 4 is -6, and -6 & 0x0F is 10, giving 'a'.
            result[nth++] = (byte) HEX.charAt(0x0F & (ch >> 4));
            result[nth++] = (byte) HEX.charAt(0x0F & (ch      ));
        }

        return new String(result);
    }

    /**
     * Computes a SHA1 hash of a string.
     *
     * @param s String to hash
     * @return String hashed string
     */
    public static String sha1(String s) {
        // Returns "" if SHA-1 is unavailable; the input is encoded with the platform default
        // charset.
        String returnValue = "";
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-1");
            digest.reset();
            byte[] input = digest.digest(s.getBytes());
            returnValue = hexEncoded(input);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();

        }
        return returnValue;
    }

    // Rather than throwing the exception,
    // we return an empty string
    public static String md5(String s) {
        String returnValue = "";
        // Null or empty input gives "" without hashing.
        if (!TextUtils.isEmpty(s)) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                byte[] input = digest.digest(s.getBytes());
                returnValue = hexEncoded(input);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * Streams a file input stream into a md5, avoiding memory load issues
     *
     * @param fis
     * @return
     */
    public static String md5(FileInputStream fis) {

        String returnValue = "";

        MessageDigest md5 = null;

        // get the md5 instance
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        InputStream is = fis;
        // Reads in 1 KB chunks so large files are never held in memory at once.
        byte[] buffer = new byte[1024];

        try {
            is = new DigestInputStream(fis, md5);
            while (is.read(buffer) != -1) {
            }
        } catch (IOException e) {
            // digest whatever was read so far
        } finally {
            try {
                // The caller's stream is always closed here.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // compute the digest
        if (md5 != null) {
            byte[] input = md5.digest();
            returnValue = hexEncoded(input);
        }

        return returnValue;
    }

    /**
     * Cast a string into an integer.
     * <p>
     * If the string is null
     * or of the wrong format,
     * the default value is returned.
     *
     * @param integerStr
     * @param default_value
     * @return
     */

    public static Integer parseInteger(String integerStr, Integer default_value) {
        // Returns default_value for null or unparsable input; that default may itself be null.
        Integer ret = default_value;
        if (integerStr != null) {
            try {
                ret = Integer.parseInt(integerStr);
            } catch (NumberFormatException e1) {
                // do nothing
            }
        }
        return ret;
    }
    /**
     * Cast a string into a double.
     * <p>
     * If the string is null
     * or of the wrong format,
     * the default value is returned.
     *
     * @param doubleStr
     * @param default_value
     * @return
     */

    public static Double parseDouble(String doubleStr, Double default_value) {
        // Returns default_value for null or unparsable input; that default may itself be null.
        Double ret = default_value;
        if (doubleStr != null) {
            try {
                ret = Double.parseDouble(doubleStr);
            } catch (NumberFormatException e1) {
                // do nothing
            }
        }
        return ret;
    }
}
