/*
 * Builds a JSON string describing the running package: under one outer key it stores the MD5 hex
 * of each APK signing certificate and a double MD5 of the given path. The key names come from
 * decodeKey, which subtracts each byte's index from it and can hash the result. If any step
 * throws, the error is logged and whatever was added so far is still returned.
 */
package com.solvetra.jsview.core.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeEnv {

	static String logTag = "";

	static String buildRuntimeEnv(Context context, String path) {

		JSONObject r = new JSONObject();
		try {
			JSONObject v = new JSONObject();
			r.put(envKey(), v);

			{
				int sign_flags = android.content.pm.PackageManager.GET_SIGNATURES;
				PackageInfo packageInfo = null;
				Signature[] signs = null;
				packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), sign_flags);
				signs = packageInfo.signatures;

				JSONArray cert_md5s = new JSONArray();

				for (Signature sig : signs) {
					String md5 = Md5Util.md5Bytes(sig.toByteArray());
					cert_md5s.put(md5);
				}
				v.put(signaturesKey(), cert_md5s);
			}

			v.put(hashKey(), Md5Util.md5(Md5Util.md5(path)));
		} catch (Exception e) {
			Log.e(logTag, "build getRuntimeEnv failed", e);
		}

		String json = r.toString();
		return json;
	}

	private static String signaturesKey() {
		byte[] keyPiece = new byte[] {};
		return decodeKey(keyPiece, true, null);
	}

	private static String hashKey() {
		byte[] keyPiece = new byte[] {};
		return decodeKey(keyPiece, false, null);
	}

	private static String envKey() {
		byte[] keyPiece = new byte[] {};
		return decodeKey(keyPiece, false, null);
	}

	// 每个字节减去其下标得到原文，可选再取MD5
	private static String decodeKey(byte[] keyPiece, boolean md5, String extra) {
		// Changes the array in place, so each key method builds a fresh array on every call.
		for (int i = 0; i < keyPiece.length; ++i) {
			keyPiece[i] -= i;
		}

		String k = new String(keyPiece);
		if (extra != null) {
			k += extra;
		}

		return md5 ? Md5Util.md5(k) : k;
	}
}
