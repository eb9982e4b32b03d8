package com.solvetra.jsview.core.internal;

import android.util.Log;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Md5Util {
    static class DigestHolder
    {
        public boolean inUse = false;
        public MessageDigest digest = null;

        public DigestHolder() {
            try {
                digest = MessageDigest.getInstance("MD5");
                Log.d("MD5Util", "new md5 MessageDigest="
                        + Integer.toHexString(System.identityHashCode(digest)));
            } catch (NoSuchAlgorithmException nsae) {
                Log.e("MD5Util", "No algorithm");
            }
        }
    }
    protected static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    protected static ArrayList<DigestHolder> digestPool = new ArrayList<DigestHolder>();

    // 计算一个文件的MD5
    public static String md5FileRange(String path, int offset, int excludeTail) {

        byte[] b = new byte[8192];

        DigestHolder dh = acquireDigest();

        try {
            try {
                int read;
                FileInputStream fis = new FileInputStream(path);
                fis.skip(offset);

                int sizeInFp = fis.available() - excludeTail;
                while (sizeInFp > 0) {
                    read = fis.read(b, 0, Math.min(sizeInFp, 8192));
                    if (read <= 0)
                        break;
                    sizeInFp -= read;
                    dh.digest.update(b, 0, read);
                }

                fis.close();
            } catch (Exception e) {
                Log.e("MD5Util", "FileUtils.getMD5Sum() failed", e);
                return null;
            }

            return toHex(dh.digest.digest());
        } finally {
            releaseDigest(dh);
        }
    }


    public static String md5Bytes(byte[] message) {

        DigestHolder dh = acquireDigest();

        try {
            dh.digest.update(message);
            return toHex(dh.digest.digest());
        } finally {
            releaseDigest(dh);
        }
    }

    public static String md5(String message){

        return md5Bytes(message.getBytes());

    }



    /**
     * Appends the hexadecimal representation of the given byte b to the given
     * StringBuffer sb.
     *
     * @param b
     *            The byte to convert
     * @param sb
     *            The StringBuffer the hexadecimal representation is appended to
     */
    private static void appendHexByte(byte b, StringBuffer sb) {
        char c1 = HEX_DIGITS[(b & 0xF0) >> 4];
        char c2 = HEX_DIGITS[b & 0x0F];
        sb.append(c1);
        sb.append(c2);
    }

    /**
     * Encode a byte array to a string in hex format, i.e. each byte is mapped
     * to its 2 character long hexadecimal representation.
     *
     * @param byteArray
     *            The byte array to encode
     */
    public static String toHex(byte[] byteArray) {
        return toHexRange(byteArray, 0, byteArray.length);
    }

    /**
     * Encode a range within a byte array to a string in hex format, i.e. each
     * byte is mapped to its 2 character long hexadecimal representation.
     *
     * @param byteArray
     *            The byte array to encode
     */
    private static String toHexRange(byte[] byteArray, int start, int len) {
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = start; i < start + len; i++) {
            appendHexByte(byteArray[i], sb);
        }
        return sb.toString();
    }

    /**
     * Acquire a digest object from the internal pool.
     */
    private static DigestHolder acquireDigest()
    {
        DigestHolder dh = null;
        synchronized (digestPool) {
            // Find an un-reserved element
            for (DigestHolder e : digestPool) {
                if (!e.inUse) {
                    // We found an available element. Return it.
                    e.inUse = true;
                    return e;
                }
            }

            dh = new DigestHolder();
            digestPool.add(dh);
            dh.inUse = true;
        }

        return dh;
    }

    /**
     * Release a digest object back to the internal pool.
     */
    private static void releaseDigest(DigestHolder dh)
    {
        synchronized (digestPool) {
            dh.inUse = false;
        }
    }
}
