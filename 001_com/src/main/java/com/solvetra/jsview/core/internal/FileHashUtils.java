/*
 * Delegates to Md5Util.md5FileRange, passing the path and both header lengths through unchanged.
 */
package com.solvetra.jsview.core.internal;

/**
 * Computes the md5 of a file, leaving out the given header lengths.
 */
public abstract class FileHashUtils
{
    public static String computeFileHash(String p, int preHeaderLen, int postHeaderLen)
    {
        return Md5Util.md5FileRange(p, preHeaderLen, postHeaderLen);
    }
}
