package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.PrefsCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * FileUtil
 */
public final class FileUtil {

	/**
	 * Return the first file system root. The flags are not used.
	 *
	 * @param read_only			pick a folder with read access at least
	 * @param prefer_store			pick a place for store
	 *
	 * @return the file system root
	 */
	public final static File preferred_root(boolean read_only, boolean prefer_store) {
		File[] list = File.listRoots();
		// On Android this is the single root "/".
		return list[0];
	}

	/**
	 * Find the data folder under the given root. Will create it if it does not exist.
	 * Make sure you have write access to it.
	 *
	 * @param root			the root where to store
	 * @param dbfolderprefix the app folder name
	 * @param dbName		optional name appended to the app folder
	 *
	 * @return the created folder (path and data folder names included)
	 */
	public final static File app_data_folder(File root, String dbfolderprefix, String dbName) {
		// Root "/sdcard", prefix "app" and name "ev1" give "/sdcard/app/ev1"; a null name gives
		// "/sdcard/app/".
		StringBuffer b = new StringBuffer(root.getAbsolutePath()).append("/").append(dbfolderprefix).append("/");
        if(dbName != null) {
            b.append(dbName);
        }

		File f = new File(b.toString());
		// make sure that folderstructure of parent and folder exists
		f.mkdirs();

		return f;
	}
	
	/**
	 * Util to read a file to memory into a byte buffer. As for now this is a sync operation.
	 * 
	 * @param file		the file to read
	 * @return
	 * 			the resulting buffer
	 * @throws IOException
	 * 			if the file can not be read
	 */
	public static final ByteBuffer read(File file) 	throws IOException {	
        FileInputStream  i = new FileInputStream(file);
        FileChannel      ch = null;
        try {
            ch = i.getChannel();
            // The buffer is sized to the whole file, which is held in memory at once.
            ByteBuffer buff = ByteBuffer.allocate((int) ch.size());
            // After the read the position is at the end, so callers must flip or rewind before
            // reading the buffer.
            ch.read(buff);
            return buff;
            
        } finally {
            if (ch != null) 
            try {
                ch.close();
            } catch (IOException e) { }
            if (i != null) 
            try {
                i.close();
            } catch (IOException e) { }
        }
    }
	
	/**
	 * Write a bytebuffer in its entirity to file. As for now this is a sync operation.
	 * 
	 * @param b			the buffer to write
	 * @param file		the file to write to
	 * @throws IOException
	 * 			if the file can not be written
	 */
	public static final void write(ByteBuffer b, File file) throws IOException {
        if ( !file.exists() ) {
    		file.createNewFile();
    	} 
    	FileOutputStream f = new FileOutputStream(file);
        FileChannel      ch = null;
        try {
            ch = f.getChannel();
            // Writes from the buffer's position to its limit; FileOutputStream has already
            // truncated the file.
            ch.write(b);
        } finally {
            if (ch != null) 
            try {
                ch.close();
            } catch (IOException e) { }
            if (f != null) 
            try {
            	f.close();
            } catch (IOException e) { }
        }
    }


    /**
     * Read a file and write to another
     *
     * @param fileInput		the input file
     * @param fileOutput	file output
     * @throws IOException		in case of IO write/read problems
     */
    public static void copyFileToFile(File fileInput, File fileOutput) throws IOException {
        InputStream in = new FileInputStream(fileInput);

        OutputStream out;
        try {
            out = new FileOutputStream(fileOutput);
        } catch (IOException e) {
            in.close();
            throw e;
        }

        DataUtil.streamFromStream(out, in);
    }
    
    /**
     * Takes an inputstream and writes it to a file.
     *
     * @param stream the stream
     * @param fileOutput the file to write to
     * @throws IOException if an IO error occurs
     */
    public static void writeInputToFile(InputStream stream, File fileOutput) throws IOException {
    	OutputStream out = new FileOutputStream(fileOutput);
    	// The stream is wrapped for buffering before copying.
    	DataUtil.streamFromStream(out, new BufferedInputStream(stream));
    }

    /**
     * Look for a file in sdcard
     * @param context
     * @param dir
     * @return
     */
    public static File getSdcardDir(Context context, String dir) {
        File cacheDir = new File(Environment.getExternalStorageDirectory(), dir);

        return cacheDir;
    }

    /**
     * @param is input stream
     * @param targetDirectory directory where the zip file is copied expanded
     * @param nbZipEntries number of files in the zip file
     * @param onProgressListener can be null
     * @return the first directory entry, or the target directory if there is none
     * @throws IOException if an I/O error has occurred
     */
    public static File unzip(InputStream is, File targetDirectory, long nbZipEntries, OnProgressListener onProgressListener) throws IOException {

        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is));
        targetDirectory.mkdirs();
        File resultDir = targetDirectory;
        boolean firstEntry = true;
        long nbProgressZipEntries = 0;
        // The trailing separator keeps "/data/out" from matching "/data/outside"; canonical paths
        // resolve ".." and symlinks before the check.
        String targetCanonical = targetDirectory.getCanonicalPath() + File.separator;
        
        for (ZipEntry ze = null; (ze = zin.getNextEntry()) != null; ) {
            // Progress counts entries, not bytes; a count of 0 or less turns progress off.
            if (onProgressListener != null && nbZipEntries > 0) {
                // the best would be to have both compressed/uncompressed file size 
                nbProgressZipEntries++;
                onProgressListener.onProgressChange(nbProgressZipEntries, nbZipEntries);
            }
            
            File path = new File(targetDirectory, ze.getName());
            // skip entries that would land outside the target directory
            if (!(path.getCanonicalPath() + File.separator).startsWith(targetCanonical)) {
                continue;
            }
            if (ze.isDirectory()) {
                path.mkdirs();
                // Only the first directory entry becomes the result, e.g. entry "event/" gives
                // targetDirectory/event.
                if (firstEntry) {
                    resultDir = new File(targetDirectory, ze.getName());
                    firstEntry = false;
                }
            }
            else {
                // Parent folders are created here, so a file entry does not need an earlier
                // directory entry for its folder.
                path.getParentFile().mkdirs();
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(path));
                try {
                    byte[] buffer = new byte[2048];
                    for (; ;) {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        int size = zin.read(buffer, 0, buffer.length);
                        if (size < 0) {
                            break;
                        }
                        bout.write(buffer, 0, size);
                    }
                }
                finally {
                    bout.flush();
                    bout.close();
                }
            }
        }
        return resultDir;
    }
    
    /**
     * UnZip a gzip stream, to the target file.
     * 
     * @param is gzip input stream
     * @param target the target file
     * @return the input target
     * @throws IOException if an I/O error has occurred
     */
    public static File unGzip(InputStream is, File target) throws IOException {
        GZIPInputStream zin = new GZIPInputStream(is);
        DataUtil.streamFromStream(new FileOutputStream(target), zin);
        return target;
    }
    
    /**
     * Return the zip folder name for an url, cached in PrefsCache.
     *
     * @param context the context
     * @param zipFile the zip file to read the first entry name from if not cached
     * @param api_url the url used as cache key, it must be unique per zip
     * @return the folder name found
     */
    public static String getZipFolderName(Context context, File zipFile, String api_url) {
        // Once stored, the name is reused for this url even if the zip changes.
        final String id = "zipFolderName_" + api_url;
        String zipFolderName;
        
        if (PrefsCache.getInstance(context).contains(id)) {
            zipFolderName = PrefsCache.getInstance(context).get(id, "");
        }
        else {
            zipFolderName = getZipFolderName(zipFile);
            PrefsCache.getInstance(context).put(id, zipFolderName);
        }

        return zipFolderName;
    }

    /**
     * @param zipFile the zip file to read
     * @return the name of the first entry without slashes, or null if the file can not be read
     */
    public static String getZipFolderName(File zipFile) {
        InputStream is = null;
        try {
            is = new FileInputStream(zipFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            return is != null ? getZipFolderName(is) : null;
        } finally {
            if (is != null)
            try {
                is.close();
            } catch (IOException e) { }
        }
    }

    /**
     * @param is this is supposed to be a input stream from a Zip file that is not corrupted, but method is tolerant to fault.
     * @return the name of the first entry without slashes, or null if there is none
     */
    public static String getZipFolderName(InputStream is) {

        String zipFolderName = null;
        try {
            ZipInputStream zin = new ZipInputStream(is);
            ZipEntry ze = zin.getNextEntry();
            if (ze != null) {
                zipFolderName = ze.getName();
                // Every slash is removed, e.g. "event/" gives "event" but "a/b/" gives "ab"; only
                // the first entry is read.
                zipFolderName = zipFolderName.replace("/", "");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return zipFolderName;

    }

    /**
     * Returns the real file path from a content URI
     * 
     * @param contentUri
     * @return
     */
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
    	String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * Delete a file or a directory
     * 
     * @param fileOrDirectory The file to delete
     */
    public static void delete(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
        	
            // Children go first because File.delete fails on a non-empty directory.
            for (File child : fileOrDirectory.listFiles()) {
                delete(child);
            }
            
        }

        fileOrDirectory.delete();
    }

}
