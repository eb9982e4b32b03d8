/*
 * Verifies signatures and decrypts Base64 RSA data with a public key, which is supplied as a
 * Base64 X.509 string and parsed by loadPublicKey. Errors are logged and turned into false, an
 * empty string or a null key instead of being thrown, so callers see failure only through those
 * return values.
 */
package com.solvetra.jsview.core.internal;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaDecrypt {


    public static boolean verifySignature(byte[] sign_bytes, String public_key_string, byte[] fileblock){

        PublicKey _public_key = loadPublicKey(public_key_string);
        try {

         Signature verifySign = Signature.getInstance("");

            verifySign.initVerify(_public_key);

            verifySign.update(fileblock);

            boolean verify = verifySign.verify(sign_bytes);
                return  verify;

        } catch (Exception e) {
            Log.e("RsaDecrypt","signVerify():",e);

        }
        return  false;


    }

    /**
     * Reads two hex digits per byte, high nibble first: "0aff" gives {0x0a, 0xff}. An odd-length
     * string makes the final charAt throw.
     */
    public static byte[] hexToBytes(String s){

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }

        return data;
    }


    /**
     * Decrypts the Base64-decoded input in 256-byte blocks, each with PKCS#1 padding, and appends
     * the plaintexts in order. 256 bytes is the ciphertext size of a 2048-bit RSA key. An input
     * length that is not a multiple of it makes the last doFinal read past the array, so the
     * method returns an empty string.
     */
    public static String rsaDecrypt(String public_key_string, String data){
        PublicKey _public_key = loadPublicKey(public_key_string);
        try{

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

// 用公钥初始化Cipher
            cipher.init(Cipher.DECRYPT_MODE, _public_key);

            byte[] source = Base64.decode(data, Base64.DEFAULT);
            int srcl = source.length;

// 分块大小
            int block_size = 256;

            double fi = (double)srcl / (double)block_size;

            // Rounds up, so 512 bytes gives 2 blocks and 300 also gives 2. The output buffer holds
            // one full block per block, which is enough because each plaintext is shorter than its
            // block. orgsize is both the write offset for the next block and the final length.
            int block_cnt = (int) Math.ceil(fi);

            byte[] cipher_text = new byte[block_size * block_cnt];
            int orgsize = 0;

            for (int bi = 0; bi < block_cnt; ++bi) {
                orgsize += cipher.doFinal(source, bi*block_size, block_size,
                        cipher_text, orgsize);
            }


            String data_string = new String(cipher_text, 0, orgsize, "UTF-8");

            return  data_string;
        } catch (Exception e){
            Log.e("RsaDecrypt","--decrypt():",e);
            return  "";
        }

    }

    /**
     * Returns null when the string is not valid Base64 or not an X.509 RSA key. Callers pass that
     * null on, and their own catch turns the resulting failure into false or an empty string.
     */
    public static PublicKey loadPublicKey(String base64PublicKey) {
        PublicKey publicKey = null;
        try {
            byte[] bytes = Base64.decode(base64PublicKey,Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            Log.e("RsaDecrypt","getPublicKey():",e);
        }
        return publicKey;
    }

}
