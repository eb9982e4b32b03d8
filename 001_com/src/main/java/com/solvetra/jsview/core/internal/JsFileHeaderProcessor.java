package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsFileHeaderProcessor {
    public static class HeaderBasicInfo {
        /**
         * Stays -1 until a parser finds the jsvmd5 tag; readFileHeader and verifyBytes test for -1
         * to fall back from the tail layout to the head layout.
         */
        int headerLength = -1; // Include "/*jsvmd5:...*/" and json body from "/*jsvapp:123:{...}*/"
        /**
         * Defaults to true and is cleared only by parseHeadHeader, so data with no tag at all
         * still reads as tail mode.
         */
        boolean atTail = true; // Is at the tail?
        /**
         * Stays 0 when only the jsvmd5 tag is present.
         */
        int jsonLength = 0; // json size;
    }
    /**
     * Filled by matchPublicKey: verified is set once the JSON parsed, publicKeys holds only the
     * listed keys whose decrypted value equals the content MD5, and extras holds the remaining
     * JSON fields.
     */
    public static class VerifyResult {
        public boolean verified; // verified?
        public ArrayList<String> publicKeys = new ArrayList<String>(); // public keys of the file.
        public Bundle extras; // All members in JSON
        public VerifyResult() { extras= new Bundle();}
    }

    /**
    @info
        在文件头或者尾读取jsvmd5, jsvapp的基本信息: describe basic info in jsvmd5 & jsvapp.
        The active info is the headerLength and atTail.
      @param filePath -- file in which jsvapp & jsvmd5 are
      @param md5hex -- store the extracted MD5.
      @param info -- store the header length, position and json size.
     */
    public static void readFileHeader(String filePath, StringBuffer md5hex, HeaderBasicInfo info) {
        byte[] buf = new byte[80];
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // At first assume it is at tail (and we'll verify with "jsvmd5:" later)
            fis.skip(fis.available() - buf.length);
            int len = fis.read(buf);
            if (len <= 0) {
                return;
            }
            String header = new String(buf, 0, len);
            parseTailHeader(header, md5hex, info);
            fis.close();
        } catch (Exception e) {
            Log.e("JsFileHeaderProc", "read tail failed", e);
            return;
        }
        // Only when the tail held no md5 tag is the file reread from its first byte and parsed as
        // a head layout.
        if (info.headerLength == -1) {
            try {
                FileInputStream fis = new FileInputStream(filePath);
                int len = fis.read(buf);
                if (len <= 0) {
                    return;
                }
                String header = new String(buf, 0, len);
                parseHeadHeader(header, md5hex, info);
                fis.close();
            } catch (Exception e) {
                Log.e("JsFileHeaderProc", "read header failed", e);
                return;
            }
        }
    }

    /**
     * 校验文件完整性和合规性
     * @param filePath 文件路径
     * @param fileMd5  从内容计算出来的MD5
     * @param result 保存返回的结果，例如，验证结果，文件中提取的appName, appExtra信息等
     *@param info 描述文件的JSON信息位置 （例如 at tail, headerLength
     @param strict true if intent to verify integrity of the file.
     */
    public static void verifyFile(String filePath, String fileMd5, VerifyResult result, HeaderBasicInfo info, boolean strict) {
        if (info == null) {
            Log.e("JsFileHeaderProc", "JsvHeaderBasicInfo is null");
            return;
        }
        int headerLen = info.headerLength;
        // A headerLength of exactly 43 means only the md5 tag, so there is no JSON and no key to
        // check; -1 (nothing found) also stops here, leaving result.verified false.
        if (headerLen <= 43) {//"/*jsvmd5:" + 32位MD5 + "*/"固定43个字符
            Log.d("JsFileHeaderProc", "no public key");
            return;
        }
        byte header [] = new byte [headerLen];
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // In tail mode this skips to the first byte of the header block; in head mode the
            // block starts at byte 0. Either way the buffer holds only the header, so
            // matchPublicKey gets offset 0.
            if(info.atTail) {
				long fileLen = fis.available();
                fis.skip(fileLen - info.headerLength);
            }
            int len = fis.read(header);
            // A short read means the file is smaller than the recorded header, and nothing is
            // verified.
            if (len != info.headerLength) {
                Log.e("JsFileHeaderProc", "File read size mismatch");
                return;
            }
            matchPublicKey(header, 0, info, fileMd5, result, strict);
        } catch (Exception e) {
            Log.e("JsFileHeaderProc", "RuntimeUtils.getJsvMd5() failed", e);
        }
    }

    /**
     * 验证脚本数据完整性和合规性
     * @param scriptContent 包含JsView header的整个脚本内容。
     @info scriptContext is in the form of Header Body. Header is like "/*jsvmd5:(md5xx)\*\/[/*jsvapp:json_length:(json_body)\*\/]"
     @param result 保存返回的结果，例如，验证结果，文件中提取的appName, appExtra信息等
     @param strict true if intent to verify full integrity of the file.
     */
    public static void verifyBytes(byte[] scriptContent, VerifyResult result, boolean strict) {
		// At first, treat as tail if tail mode (jsvapp / jsvmd5 exists.). If tail mode failed, then we'll treat as header mode.
		StringBuffer md5hex = new StringBuffer();
        HeaderBasicInfo info = new HeaderBasicInfo();
        // Content shorter than 80 bytes is read whole.
        int headerSpan = Math.min(80, scriptContent.length);
        // Same tail-then-head probe as readFileHeader, but over the in-memory bytes; for content
        // under 80 bytes both probes see the whole content.
        String header = new String(scriptContent, scriptContent.length - headerSpan, headerSpan);
        parseTailHeader(header, md5hex, info);
        if (info.headerLength == -1) {
            header = new String(scriptContent, 0, headerSpan);
            parseHeadHeader(header, md5hex, info);
        }
		
		// Only when a tag was found: the MD5 covers the body alone, the bytes before a tail header
		// or after a head header. Example: 1000 bytes with a 169-byte tail header hash bytes
		// 0..830; the same header at the head hashes bytes 169..999.
		if(info.headerLength > 0) {
            String actualMD5 = "";
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(scriptContent, 
					info.atTail ? 0 : info.headerLength, // not tail , should skip the head. 
					scriptContent.length - info.headerLength); // bytes length 
                byte[] bytes = digest.digest();
                actualMD5 = Md5Util.toHex(bytes);
            } catch(NoSuchAlgorithmException e) {
                Log.e("JsFileHeaderProc", "Md5 get error");
				return;
            }
			// The header is passed in place with its start offset instead of being copied out.
			matchPublicKey(scriptContent, 
				info.atTail ? scriptContent.length - info.headerLength : 0, // tail offset : 0.
				info, actualMD5, result, strict);
		}
    }

	/**
	@info 
		解析文件尾部信息: parsing script content to extract jsvmd5 and JSON info in "/*jsvapp:..:..* /" partial."
		the active info is the headerLength, atTail.
	 */
    private static void parseTailHeader(String header, StringBuffer md5hex, HeaderBasicInfo info) {
        // Expects the text to end with the 43-character md5 tag; any trailing character, such as a
        // newline, makes md5idx differ from offset, and the method returns with info untouched.
        int len = header.length();
        int offset = len - 43;//"/*jsvmd5:" + 32位MD5 + "*/"共43个字符
        int md5idx = header.indexOf("/*jsvmd5:", offset);
        int end = header.indexOf("*/", offset);
        if(md5idx != offset || end < 0)  {
            return;
        }
        offset = len - 9 - 43;//":jsvapp*/"共9个字符，位于jsvmd5之前
        md5hex.setLength(0);
        md5hex.append(header.substring(md5idx + 9, end));
        if(header.indexOf(":jsvapp*/", offset) == offset) {
            String tmp = header.substring(offset - 10, offset);
            String len_str = tmp.substring(tmp.lastIndexOf(":") + 1);
            info.jsonLength = Integer.parseInt(len_str);
    		// The jsvapp block is counted as the JSON plus 20 + 2×digits other characters (written
    		// 18 + 2×digits + 2), split evenly around the JSON. Example: jsonLength 100 gives 43 +
    		// 18 + 6 + 100 + 2 = 169. matchPublicKey reverses this to find the JSON start.
    		info.headerLength = 43 + 18 + len_str.length() * 2 + info.jsonLength + 2;
        } else {
    		info.headerLength = 43;//only the jsvmd5 tag
        }
    }

	/**
	@info 
		解析文件头部信息: Extract jsMD5, JSON info of the given script
		the active info is the headerLength, atTail.
	 */
    private static void parseHeadHeader(String header, StringBuffer md5hex, HeaderBasicInfo info) {
        int md5idx = header.indexOf("/*jsvmd5:");
        int end = header.indexOf("*/");
        if(md5idx != 0 || end < 0)  {
            return;
        }
        md5hex.setLength(0);
        md5hex.append(header.substring(md5idx + 9, end));
        end += 2;
		if(header.indexOf("/*jsvapp:", end) == end) {
			int endTag = header.indexOf(":", end + 9);
			String len_str = header.substring(end + 9, endTag);
			info.jsonLength = Integer.parseInt(len_str);
            info.headerLength = end + 9 + len_str.length() + 1 + info.jsonLength + 2;
    	} else {
    		info.headerLength = end;
    	}
        // Set only on success, so a failed head parse leaves the tail default in place.
        info.atTail = false;
    }

    /**
     * Finds the JSON inside a header of info.headerLength bytes starting at offset by undoing the
     * length formulas of the two parsers.
     */
    private static void matchPublicKey(byte[] header, int offset, HeaderBasicInfo info, String fileMd5,
                                       VerifyResult result, boolean strict) {
        int bodyLen = info.headerLength - 43;
        int tagLen;
        if (!info.atTail) {
            // Head layout: tagLen works out to headerLength - jsonLength - 2, whatever the md5 tag
            // length. Example: 158 - 100 - 2 = 56, which is 43 + 9 + 3 + 1.
            tagLen = bodyLen - info.jsonLength - 2; // 2's "*/"
            tagLen = 43 + tagLen;
        } else {
            tagLen = (bodyLen - info.jsonLength)/2;
        }

        // jsonLength is used here as a byte count into the raw header.
        String jsonStr = new String(header, offset + tagLen, info.jsonLength, Charset.forName("UTF-8"));
        JSONObject json;
        ArrayList<String> jsvKeys = new ArrayList<String>();
        ArrayList<String> actualKeys = new ArrayList<String>();
        try {
            json = new JSONObject(jsonStr);
            // Both arrays are required and read pairwise by index; a missing array, or
            // EncryptCodes shorter than PublicKeys, throws JSONException and returns with verified
            // false.
            JSONArray pkArray = json.getJSONArray("PublicKeys");
            JSONArray ecArray = json.getJSONArray("EncryptCodes");

            for(int i = 0; i < pkArray.length(); i++) {
                String publicKey = pkArray.getString(i);
                String encode = ecArray.getString(i);
                String actualPublicKey = RsaDecrypt.rsaDecrypt(publicKey, encode);
                jsvKeys.add(publicKey);
                actualKeys.add(actualPublicKey);
            }

            // strict is passed as trustApp, so AppName reaches extras only in strict mode;
            // PublicKeys and EncryptCodes never do. Extras are filled before any key is matched.
            copyJsonToBundle(json, result.extras, true, strict); // skip the hidden fields
        } catch (JSONException e) {
            Log.e("JsFileHeaderProc", "JSON error,", e);
            return;
        }

        // A key is kept only when its decrypted value equals fileMd5 exactly, character for
        // character.
        for (int i = 0; i < actualKeys.size(); i++) {
            if (actualKeys.get(i).equals(fileMd5)) {
                result.publicKeys.add(jsvKeys.get(i));
            }
        }
        // Set whenever the JSON parsed, whether or not any key matched; matches show only as
        // entries in publicKeys.
        result.verified = true;
    }

	/**
	@info
		copy a json to with ignoring 
	@param json -- input object.
	@param bundle -- keep the json info.
	@param ingnoreInvisibles  -- true if should ignore several special fields like "AppName" "PublicKeys" or "EncryptCodes".
     @param trustApp -- true if app name can be copied.
	 */
    private static void copyJsonToBundle(JSONObject json, Bundle bundle, boolean ingnoreInvisibles, boolean trustApp)
        throws JSONException {
        // The hidden-field filter applies only at the top level; nested objects recurse with it
        // off but keep trustApp.
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            if (ingnoreInvisibles) {
                if (("AppName".equals(key) && !trustApp) || "EncryptCodes".equals(key) || "PublicKeys".equals(key))
                    continue;
            }
            Object obj = json.get(key);
            // Only strings, objects and arrays are kept; numbers, booleans and null are logged and
            // dropped.
            if (obj instanceof String) {
                bundle.putString(key, (String)obj);
            } else if (obj instanceof JSONObject) {
                Bundle subBundle = new Bundle();
                copyJsonToBundle((JSONObject)obj, subBundle, false, trustApp);
                bundle.putBundle(key, subBundle);
            } else if (obj instanceof JSONArray) {
                ArrayList<String> list = new ArrayList<String>();
                copyJsonArray((JSONArray)obj, list);
                bundle.putStringArrayList(key, list);
            } else {
                Log.w("JsFileHeaderProc", "Unknown type of key=" + key);
            }
        }
    }

    private static void copyJsonArray(JSONArray arrayIn, ArrayList<String> arrayOut) {
        for (int i = 0; i < arrayIn.length(); i++) {
            // An element for which optString returns the null fallback is skipped instead of being
            // added, so list positions can differ from the JSON array.
            String str = arrayIn.optString(i, null);
            if (str != null)
                arrayOut.add(str);
        }
    }

}
