package com.selbero.azimov.model;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import android.content.Context;

import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Logger;

/**
 * Strings (API responses) kept as files in the app cache folder, on external storage when asked.
 */
public class Cache {

	private static final String TAG = "Cache";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static File file(Context context, String fileName, boolean external) {
		File dir = external ? context.getExternalCacheDir() : null;
		return new File(dir != null ? dir : context.getCacheDir(), fileName);
	}

	public static boolean saveString(Context context, String data, String fileName, boolean external) {
		try {
			FileUtil.write(ByteBuffer.wrap(data.getBytes(UTF8)), file(context, fileName, external));
			return true;
		} catch (IOException e) {
			Logger.e(TAG, e);
			return false;
		}
	}

	/**
	 * @return the saved string, null when there is none.
	 */
	public static String getString(Context context, String fileName, boolean external) {
		File f = file(context, fileName, external);
		if (!f.exists()) {
			return null;
		}
		try {
			return new String(FileUtil.read(f).array(), UTF8);
		} catch (IOException e) {
			Logger.e(TAG, e);
			return null;
		}
	}

}
