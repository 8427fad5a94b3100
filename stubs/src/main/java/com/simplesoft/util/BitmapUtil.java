/*
 * Stand-in for the com.simplesoft.util helper library, which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.simplesoft.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtil {

	public static Bitmap loadBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/** Downloads the bytes at the address. */
	public static byte[] loadHttpImageBytes(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The app's folder on external storage, named after the package. */
	private static File folder(Context context) {
		return new File(Environment.getExternalStorageDirectory(), context.getPackageName());
	}

	/** Writes the bitmap, scaled to width x height, as a PNG in the app's folder. */
	public static void saveSD(Bitmap bitmap, int width, int height, Context context, String name) {
		File dir = folder(context);
		dir.mkdirs();
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads a bitmap saved by saveSD; null when there is none. */
	public static Bitmap loadBitmapForFileSD(Context context, String name) {
		File file = new File(folder(context), name);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}
}
