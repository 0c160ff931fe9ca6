/*
 * Deletes everything under the app's cache directory, depth first, and keeps the directory itself.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folder.
 */
public class CacheManager {

	public static void trimCache(Context context) {
		File dir = context.getCacheDir();
		if (dir != null && dir.isDirectory()) {
			deleteContents(dir);
		}
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			// Contents go first because a directory must be empty before it can be deleted; failed
			// deletes are ignored.
			file.delete();
		}
	}
}
