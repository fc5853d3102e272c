package com.selbero.azimov.util;

import com.selbero.azimov.interfaces.OnProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Helper method for streams and strings
 * 
 *
 */
public final class DataUtil {
	
	// LOG TAG
	private static final String TAG = "DataUtil";
	
	
	/**
	 * Save stream to stream
	 * 
	 * @param out
	 * @param in
	 * @throws IOException
	 */
	public static void streamFromStream(OutputStream out, InputStream in) throws IOException {
		streamFromStream(out, in, null, null);
	}
	
	
	/**
	 * Save stream to stream
	 * 
	 * @param out
	 * @param in
	 * @throws IOException
	 */
	public static void streamFromStream(OutputStream out, InputStream in,
			OnProgressListener progressListener, Integer size) throws IOException {
		
		// Copies in 1024-byte chunks until read returns 0 or -1. Neither stream is closed here.
		byte[] buffer = new byte[1024];
		
		int read;
		
		int done = 0;
		
		// EXECUTE READ AND WRITE
		while ((read = in.read(buffer)) > 0) {
			
			// Progress is reported only when both the listener and size are given. Example: a
			// 2500-byte stream reports 1024, 2048 and then 2500.
			if (progressListener != null && size != null) {
				done += read;
				progressListener.onProgressChange(done, size.intValue());
			}
			
			out.write(buffer, 0, read);
		}
		
	}
	
	
	/**
	 * Read all bytes from stream
	 * 
	 * @param in
	 * 
	 * @return the bytes
	 * @throws IOException
	 */
	public static byte[] bytesFromStream(InputStream in) throws IOException {
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		// PASS ON TO STREAM FROM STREAM
		streamFromStream(buffer, in);
		
		return buffer.toByteArray();
		
	}
	
	
	/**
	 * Read string from stream
	 * 
	 * @param in
	 * @return the string
	 */
	public static String stringFromStream(InputStream in) {
		
		// Stays null if reading fails. The stream is closed in every case.
		String string = null;
		
		// READ AS BYTES AND DECODE WITH THE DEFAULT CHARSET
		try {
			
			// GET BYTES
			byte[] buffer = bytesFromStream(in);
			
			// SET STRING
			string = new String(buffer);
			
		} catch (Exception e) {
			
			Logger.e(TAG+"stringFromStream",e);

		} finally {
			
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Logger.e(TAG+"stringFromStream",e);
			}
			
		}
		
		return string;
		
	}
	
	
	/**
	 * Read string from a file
	 * 
	 * @param file
	 *            the file to read
	 * @return the content of the file as string
	 */
	public static String stringFromFile(File file) {
		
		String string = null;
		
		// OPEN THE FILE
		InputStream in = null;
		// A missing file is logged and gives null.
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {

			Logger.e(TAG+"stringFromFile",e);
		}
		
		// SET STRING
		if (in != null) {
			string = DataUtil.stringFromStream(in);
		}
		
		return string;
	}
	
	
	/**
	 * Does a case insensitive test of two strings for
	 * equality using equalsIgnoreCase(...). Two null strings are equal.
	 * 
	 * @param one
	 *            the first string
	 * @param other
	 *            the second string
	 * @return true if they are equal ignoring case
	 */
	public static boolean equals_str_ci(String one, String other) {
		if (one == null) {
			
			// Two nulls are equal, but null and non-null are not.
			return other == null ? true : false;
		}
		return other == null ? false : one.equalsIgnoreCase(other);
	}
	
	
	/**
	 * Convert the contents of a vector to an array
	 * 
	 * @param v
	 * @return the string array
	 */
	public static String[] string_array(Vector<String> v) {
		// Copies the elements in order. A null vector throws.
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}
	
	
	/**
	 * Check if a string is empty
	 * 
	 * @param string
	 * @return true if the string is null or contains only whitespace
	 */
	public static boolean isStringEmpty(String string) {
		// Whitespace-only strings count as empty, because trim drops leading and trailing
		// characters up to U+0020.
		return string == null || string.trim().length() <= 0;
	}

	
	
}
