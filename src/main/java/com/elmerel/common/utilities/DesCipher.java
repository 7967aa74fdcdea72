/*
 * Encrypts and decrypts strings with DES, using Base64 text as the form of the ciphertext. Both
 * directions rebuild the shared static key from a fixed pass phrase before each use, so output
 * from encrypt can be read back by decrypt. Failures are logged and produce an empty result rather
 * than an exception.
 */
package com.elmerel.common.utilities;

import android.util.Base64;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher
{
    /**
     * Public, and overwritten on every encrypt or decrypt call; if key creation fails, the
     * previous value is used, which is null before the first success.
     */
    public static SecretKey key; // the key used to encode/decode

    static String TAG = "AppCipher";

    public static String decrypt(String encryptedData)
    {
        String decryptedData = "";

        // This check sits outside the try, so a null argument throws NullPointerException to the
        // caller.
        if(encryptedData.equals(""))
            return "";

        try
        {
            initKey();

            byte[] encryptData = Base64.decode(encryptedData, Base64.DEFAULT);
            // Naming only the algorithm leaves the cipher mode and padding to the provider's
            // defaults.
            Cipher decryptionCipher = Cipher.getInstance("DES");
            decryptionCipher.init(Cipher.DECRYPT_MODE, key);

            byte[] decryptedByteArray = decryptionCipher.doFinal(encryptData);
            decryptedData = new String(decryptedByteArray);
        }
        catch(Exception ex)
        {
            // Unlike encrypt, failures here are only logged, not reported to analytics; a wrong
            // key or malformed Base64 input yields an empty result.
            Log.d(TAG, "Exception on DecodeString. exception='" + ex.toString() + "'");
        }

        return decryptedData;
    }

    public static String encrypt(String inStringData)
    {
        String encryptedData = "";

        try
        {
            initKey();

            byte[] stringByteArray = inStringData.getBytes("UTF8");
            Cipher encryptionCipher = Cipher.getInstance("DES");
            encryptionCipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] encryptedMessageByteArray = encryptionCipher.doFinal(stringByteArray);
            encryptedData = Base64.encodeToString(encryptedMessageByteArray, Base64.DEFAULT);
        }
        catch(Exception ex)
        {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
            Log.d(TAG, "Exception on EncryptString. exception='" + ex.toString() + "'");
        }

        return encryptedData;
    }

    private static void initKey()
    {
        try
        {
            // encryption pass phrase
            String passPhrase = "YOUR_DES_PASSPHRASE";
            // Now initialize the key
            DESKeySpec keySpec = new DESKeySpec(passPhrase.getBytes("UTF8"));
            // DESKeySpec takes only the first 8 bytes of the pass phrase as key material.
            key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        }
        catch(Exception ex)
        {
            Log.d(TAG, "Exception on InitCipher. exception='" + ex.toString() + "'");
        }
    }
}
