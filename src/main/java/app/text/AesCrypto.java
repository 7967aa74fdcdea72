/*
 * Turns Base64 text back into a UTF-8 string with AES in CBC mode with PKCS5 padding.
 * decryptString decodes the Base64 and has padKey turn the key string into 16 bytes, which serve
 * as both the AES key and the IV. It then passes them to decryptBytes, which does the cipher work.
 * decryptBytes is public, so callers can also supply raw bytes with a separate IV.
 */
package app.text;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    public static String decryptString(String cipherText, String key)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] byteData = Base64.decode(cipherText, Base64.DEFAULT);
        // The same padded array is passed as both key and IV, so the sender must have encrypted
        // with the key bytes as its IV too.
        byte[] paddedKey = padKey(key);
        byte[] decryptedStringByte = AesCrypto.decryptBytes(byteData, paddedKey, paddedKey);
        return new String(decryptedStringByte, "UTF-8");
    }

    public static byte[] decryptBytes(byte[] data, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretSpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, secretSpec, ivSpec);
        // doFinal checks and removes the PKCS5 padding, so a wrong key, wrong IV or damaged data
        // usually fails here with BadPaddingException.
        return cipher.doFinal(data);
    }

    private static byte[] padKey(String key) throws UnsupportedEncodingException {
        // A fixed 16-byte array makes every key AES-128, whatever the length of the key string.
        byte[] keyBytes = new byte[16];
        byte[] keyStringBytes = key.getBytes("UTF-8");
        // Longer keys are cut to their first 16 UTF-8 bytes, and shorter ones are zero-filled;
        // "abc", for example, gives its 3 bytes followed by 13 zero bytes.
        System.arraycopy(keyStringBytes, 0, keyBytes, 0, Math.min(keyStringBytes.length, keyBytes.length));
        return keyBytes;
    }

}
