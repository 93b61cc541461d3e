/*
 * Stores JSON objects as UTF-8 text files, one per key, under an "ACache" folder in the app's
 * cache directory. Callers get the shared instance from get(Context), then put, read back as a
 * String or JSONObject, remove a key, or clear all files. Read and write failures are printed and
 * reported as null, not thrown.
 */
package com.ralvador.hk.Utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A small file cache: one file per key in the app's cache directory.
 */
public class ACache {

	/**
	 * Shared store, replaced only when a Context resolves to a different cache directory.
	 */
	private static ACache mInstance;

	private final File mCacheDir;

	private ACache(File cacheDir) {
		mCacheDir = cacheDir;
		// Creates the folder up front; mkdirs simply returns false when the folder already exists.
		mCacheDir.mkdirs();
	}

	// Activities and the Application share the same store
	public static synchronized ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		// Reuses the instance while the resolved directory is unchanged; otherwise it points a new
		// instance at the new directory.
		if (mInstance == null || !mInstance.mCacheDir.equals(dir)) {
			mInstance = new ACache(dir);
		}
		return mInstance;
	}

	private File file(String key) {
		// The file name is the key's String.hashCode, so a null key throws NullPointerException
		// here.
		return new File(mCacheDir, String.valueOf(key.hashCode()));
	}

	public void put(String key, JSONObject value) {
		Writer out = null;
		try {
			// Recreated before each write because the system may clear the cache directory while
			// the app runs.
			mCacheDir.mkdirs();
			// FileOutputStream truncates any existing file, so put replaces the earlier value for
			// the key.
			out = new OutputStreamWriter(new FileOutputStream(file(key)), "UTF-8");
			out.write(value.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	public String getAsString(String key) {
		File file = file(key);
		// A key never stored, or removed, reads as null, not as an empty string.
		if (!file.exists()) {
			return null;
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			StringBuilder text = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			// Reads in 4096-char chunks until read returns -1, so values of any length come back
			// whole.
			while ((n = in.read(buf)) != -1) {
				text.append(buf, 0, n);
			}
			return text.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Null covers both a missing key and text that is not a valid JSON object.
	 */
	public JSONObject getAsJSONObject(String key) {
		String text = getAsString(key);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public boolean remove(String key) {
		// File.delete returns false when no file exists for the key.
		return file(key).delete();
	}

	public void clear() {
		// listFiles returns null when the folder is missing, so there is nothing to delete then.
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * Closes quietly: a null stream (opening failed) is skipped, and a failing close is only
	 * printed.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
