/*
 * Builds the intent for picking any content and turns a picked URI back into a filesystem path. A
 * file: URI gives its path directly, a content: URI is looked up through its provider's _data
 * column, and any other scheme yields null.
 */
package com.renvovia.plugins.MultipleFileSelector;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Intents and paths for choosing files.
 */
public class FileUtils {

	/** A GET_CONTENT intent that accepts any type; the caller narrows the type. */
	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		return intent;
	}

	/**
	 * The file path of a file: URI, or of a content: URI through its _data column; null when the
	 * URI names no file.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null) {
				try {
					// An empty cursor, meaning the provider has no row for this URI, falls through
					// to the null at the end.
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					}
				} finally {
					// Closing in finally releases the cursor even after the return above has been
					// chosen, or when getColumnIndexOrThrow throws.
					cursor.close();
				}
			}
		}
		return null;
	}
}
