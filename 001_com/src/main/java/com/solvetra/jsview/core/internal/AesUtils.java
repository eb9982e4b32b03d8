/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 without line breaks. The key is the password's UTF-8 bytes, used as they
 * are. Both methods catch every exception and return null.
 */
package com.solvetra.jsview.core.internal;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    /**
     * The byte length selects AES-128, -192 or -256: a 16-character ASCII password gives a 16-byte
     * key, while 10 characters make cipher.init throw, and the caller returns null.
     */
    private static SecretKeySpec createKey(String password){
        SecretKeySpec keySpec;
        try {
            byte[] data = password.getBytes("UTF-8");
            keySpec = new SecretKeySpec(data, "AES");
        } catch (UnsupportedEncodingException e) {
            Log.e("AESUtils", "createKey error:", e);
            keySpec = null;
        }
        return keySpec;
    }

    public static String encrypt(String cleartext,String password){
        try {
            // A null password throws inside createKey and lands in the catch below, giving null.
            SecretKeySpec keySpec = createKey(password);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] data = cleartext.getBytes("UTF-8");
            byte[] encryptedData = cipher.doFinal(data);
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("AESUtils", "encrypt error:", e);
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String encrypted,String password){
        try {
            // Expects the NO_WRAP Base64 that encrypt produces; malformed input or a wrong key
            // throws, and the method returns null.
            byte[] encryptedData =  Base64.decode(encrypted, Base64.NO_WRAP);
            SecretKeySpec keySpec = createKey(password);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] decryptedData = cipher.doFinal(encryptedData);
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
