package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.selbero.azimov.MultiEventPicker_Activity;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches downloaded files in the app cache folder and keeps bitmaps and
 * drawables in memory caches.
 */
public final class FileCache {
	
	/**
	 * This is to tell that it has been downloaded. Since to request a file we will most likely want
	 * to have listened for when an image is loaded set
	 *
	 */
	public interface ListenerBitmap {
		void resourceLoaded(String uri, Bitmap bitmap, boolean error);		
	}
	
	/**
	 * This is to tell that it has been downloaded. Since to request a file we will most likely want
	 * to have listened for when an image is loaded set this.
	 *
	 */
	public interface Listener {
		void resourceLoaded(String uri, File file, String responseData, boolean fromWeb);		
	}

    // the caching engine of images
    private LruCache<String, Bitmap> mBitmapMemoryCache;
    // the caching engine of drawables
    private LruCache<String, Drawable> mDrawableMemoryCache;

    /**
     * add a bitmap to memory cache. Call it from any img loader before loading them.
     * It will not store in cache if multieventmode is on
     *
     * @param context		when in multieventmode we always need pid
     * @param filepath		the path to index this under
     * @param bitmap		the bitmap to save
     */
    public static void addMemoryBitmap(Context context, String filepath, Bitmap bitmap) {
    	if(bitmap == null) {
			return;
		}
		
    	// no bitmaps in memory if we change event at runtime
    	if(MultiEventPicker_Activity.isMultieventMode(context)) {
    		return;
    	}
    	
    	// we need the pid
		if(TextUtils.isEmpty(Model.getPid(context))) return;
		
		// Keys carry the pid so images from different events don't collide, e.g. "a.png" with pid
		// "7" becomes "a.png_7". Reassigning the parameter does not affect the caller.
		filepath += "_" + Model.getPid(context);

    	FileCache.getInstance(context).mBitmapMemoryCache.put(filepath, bitmap);
    }

    /**
     * Fetch a bitmap from memory cache. Call it from any img loader before loading them.
     * It will not read from cache if multieventmode is on
     *
     * @param context		when in multieventmode we always need pid
     * @param filepath		the path to index this under
     */
    public static Bitmap getMemoryBitmap(Context context, String filepath) {
        Bitmap bitmap = null;
    	// no bitmaps in memory if we change event at runtime
    	if(MultiEventPicker_Activity.isMultieventMode(context)) {
    		return null;
    	}
    	
    	if(TextUtils.isEmpty(Model.getPid(context))) return null;
    	
		filepath += "_" + Model.getPid(context);
		
    	bitmap = FileCache.getInstance(context).mBitmapMemoryCache.get(filepath);
    	
    	return bitmap;
    }
    
    
    /**
     * add a drawable to memory cache. Call it from any img loader before loading them.
     * It will not store in cache if multieventmode is on
     *
     * @param context		when in multieventmode we always need pid
     * @param filepath		the path to index this under
     * @param drawable		the drawable object to save
     */
    public static void addMemoryDrawable(Context context, String filepath, Drawable drawable) {
    	if(drawable == null) {
			return;
		}
		
    	// no drawables in memory if we change event at runtime
    	if(MultiEventPicker_Activity.isMultieventMode(context)) {
    		return;
    	}
    	
    	// we need the pid
    	if(TextUtils.isEmpty(Model.getPid(context))) return;
    	
		filepath += "_" + Model.getPid(context);

    	FileCache.getInstance(context).mDrawableMemoryCache.put(filepath, drawable);
    }

    /**
     * Fetch a drawable from memory cache. Call it from any img loader before loading them.
     * It will not read from cache if multieventmode is on
     *
     * @param context		when in multieventmode we always need pid
     * @param filepath		the path to index this under
     */
    public static Drawable getMemoryDrawable(Context context, String filepath) {
    	Drawable drawable = null;
    	// no drawables in memory if we change event at runtime
    	if(MultiEventPicker_Activity.isMultieventMode(context)) {
    		return null;
    	}
    	
    	// we need the pid
    	if(TextUtils.isEmpty(Model.getPid(context))) return null;
    	
		filepath += "_" + Model.getPid(context);
		
    	drawable = FileCache.getInstance(context).mDrawableMemoryCache.get(filepath);
    	
    	return drawable;
    }
    
    /**
	 * path
	 */
	private File mFolder;

    // static in order to share state across singletons
    private static FileCache mFiles;

    /**
     * Names of the files currently being downloaded
     */
    private Hashtable<String, String> mTriedDls = new Hashtable<String, String>();


    private Hashtable<Integer, Hashtable<String, Listener>> mQueuedDls = new Hashtable<Integer, Hashtable<String, Listener>>();
    private int mQueuedDlsIndex = 0;

    private FileCache(String path) {
    	mFolder = new File(path);
    	// attempt to make folder, will only create if non existing
    	mFolder.mkdirs();

        // Cache sizes are in KB, an eighth of the max heap each: a 64 MB heap gives 65536 KB and
        // 8192 KB per cache, so both together can hold a quarter of the heap.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 8;

        mBitmapMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // sizeOf must use the same KB unit as the max size; integer division makes bitmaps
                // under 1 KB weigh nothing.
                return (int) (Reflect.getBitmapSizeInBytes(bitmap) / 1024);
            }
        };

        mDrawableMemoryCache = new LruCache<String, Drawable>(cacheSize) {

            @Override
            protected int sizeOf(String key, Drawable drawable) {
                // Each put converts the drawable to a bitmap just to weigh it; a failed conversion
                // counts as 1 KB.
                Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
                if (bitmap == null) {
                    // There was a problem converting into bitmap
                    return 1;
                }

                return (int) (Reflect.getBitmapSizeInBytes(bitmap) / 1024);
            };
        };
    }

    /**
     * Use only if you know static state is ok :) . Use
     * {@link FileCache#getInstance(Context)} to get an instance
     */
    @Deprecated
    public static FileCache getInstance() {
        return getInstance(Model.CONTEXT);
    }

    public static synchronized FileCache getInstance(Context context) {
        // The folder comes from the context of the first call; later calls ignore their context.
        // Calls are serialized on the class lock.
        if(mFiles == null) {
            mFiles = new FileCache(Model.getAppCacheFolder(context));
        }
        
        return mFiles;
    }

    /**
     * Make a name out of a web url
     *
     * @param url
     * 		the url to make a file name out of
     *
     * @return the resulting file name
     */
    private final String file_name(String url) {
    	// The same url always maps to the same file; urls differing only in their query string get
    	// different files.
    	return MathUtil.md5(url) + ".dat";
    }

    /**
     * Make a file path out of an url
     *
     * @param url
     * 		the url to make file path out of
     *
     * @return the File
     */
    private final File path(String url) {
    	return new File(mFolder + "/" + file_name(url));
    }

    /**
     * Count how many resources are stored in cache
     *
     * @return the amount of resources
     */
    public final int count() {
    	return mFolder.list().length;
    }


    /**
     * Check if a file exists for an uri
     *
     * @param uri
     * 			the url to check
     *
     * @return	true or false indicating state
     */
    public boolean fileExists(String uri) {
        // A null or empty url counts as not cached.
        if ( TextUtils.isEmpty(uri) )
            return false;

        File file = path(uri);

        return file.exists();
    }


    /**
     * Adds a bitmap to cache as a PNG file under the name derived from the url.
     *
     * @param downloadUrl		the address we will resolve
     * @param bitmap			the bitmap to store
     *
     * @return the cached file, or null if it could not be written
     */
    public File addBitmapToCache(String downloadUrl, Bitmap bitmap) {
    	File file = path(downloadUrl);
    	file = saveBitmapToPngFile(bitmap, file) ? file : null;
    	return file;
    }

    /**
     * Compress a bitmap as PNG into the given file. The file is deleted if writing fails.
     *
     * @param bitmap			the bitmap to store
     * @param file				the target file
     *
     * @return true if the file exists afterwards
     */
    public static boolean saveBitmapToPngFile(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        }

        if ( fos != null ) {
            try {
                // PNG is lossless, so the quality value 85 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                fos.flush();
                fos.close();
            } catch ( Exception e ) {
                // A failed write deletes the partial file so exists() reports false; if the file
                // could not be opened, the result reflects any file already there.
                try { fos.close(); } catch ( IOException ignored ) { }
                file.delete();
            }
        }

        return file.exists();
    }
    
    /**
     * Add an input stream for an uri.
     *
     * @param downloadUrl
     * 		the address we will resolve
     * @param input
     * 		the input data
     *
     * @return the new instance of file will represent after cache save
     */
    public File addFileToCache(String downloadUrl, InputStream input) {
        File f = path(downloadUrl);
        
        try {
        	FileUtil.writeInputToFile(input, f);        	
        } catch ( IOException e ) {
        	e.printStackTrace();
        }

        // If the write left no file, getFile starts a download and returns null.
        return getFile(downloadUrl, null);
    }
    
    /**
     * Add an input stream under the given file name. Unlike
     * {@link FileCache#addFileToCache(String, InputStream)} the name is not derived from an url.
     * 
     * @param datFileName
     * 			the name of file to put in dat
     * @param input
     * 			the input data
     */
    public void addDatFileToCache(String datFileName, InputStream input) {
        // The name is used as given, unlike addFileToCache, which hashes the url.
        File f = new File(mFolder + "/" + datFileName);

        try {
        	FileUtil.writeInputToFile(input, f);        	
        } catch ( IOException e ) {
        	e.printStackTrace();
        }
    }

    /**
     * This will fetch file only if on disk
     *
     * @param downloadUrl
     * 			the url to file data
     *
     * @return the cached file or null
     */
    public final File getFileCached(String downloadUrl) {
        if(fileExists(downloadUrl)) {
            return getFile(downloadUrl, null);
        } else
            return null;
    }

    /**
     * This will fetch file if on disk, or if not go get it.
     *
     * @param downloadUrl
     * 			the url to the file
     *
     * @return the file, or null if it is not on disk yet
     */
    public final File getFile(String downloadUrl, Listener l) {
        return getFile(downloadUrl, l, null, false, false, false);
    }

    /**
     * This will fetch file if on disk, or if not go get it.
     *
     * @param downloadUrl
     * 			the url to the file
     * @param updateIfDifferent
     * 			download again even if the file is already on disk
     *
     * @return the file, or null if it is not on disk yet
     */
    public final File getFile(String downloadUrl, boolean updateIfDifferent, Listener l) {
        return getFile(downloadUrl, l, null, false, false, updateIfDifferent);
    }

    /**
     * This will fetch file if on disk, or if not go get it.
     *
     * @param downloadUrl
     * 			the url to the file
     * @param fileDownloadedListener
     * 			the listener that will be called when done downloading
     * @param fileDownloadingListener
     * 			the listener for download progression
     * @param useAuth
     * 			whether the download uses authentication
     * @param keepName
     * 			keep the file name from the url instead of a hashed name
     * @param updateIfDifferent
     * 			if true it will download again even if the file is on disk and let the
     *          downloader replace the local file.
     *
     * @return the file, or null if it is not on disk yet
     */
    public final File getFile(String downloadUrl, final Listener fileDownloadedListener, OnProgressListener fileDownloadingListener, boolean useAuth, boolean keepName, boolean updateIfDifferent) {
    	// do the job
    	if ( downloadUrl == null ) return null;

        // the File we will hand back
        File file = null;

        // build file abstract
        if ( keepName ) {
        	// The name keeps its leading slash, e.g. ".../img/a.png" gives "/a.png", and the path
        	// gets a double slash that File collapses. A url with no slash makes substring(-1)
        	// throw.
        	String fName = downloadUrl.substring(downloadUrl.lastIndexOf("/"));
        	file = new File(mFolder + "/" + fName);
        }
        else {
            file = path(downloadUrl);
        }

        // not downloaded?
        if ( updateIfDifferent || !file.exists() ) {
            // The task that will occur in worker thread
            final String fileName = file.getName();
            final File targetFile = file;
            String fileExistingMd5 = "";

            // This will make concurrent request to same url queue instead of try again.
            // On finish, it will notify all queued handlers of download.
            if ( !mTriedDls.containsKey(fileName) ) {
                mTriedDls.put(fileName, fileName);

                FileDownloader d = new FileDownloader(file, downloadUrl, fileDownloadingListener, useAuth, updateIfDifferent, fileExistingMd5) {
                    @Override
                    public void onFinish(boolean success) {
                        if ( success ) {
                            // Report the file the download was written to.
                            if ( fileDownloadedListener != null ) fileDownloadedListener.resourceLoaded(uri(), targetFile, "", true);
                        }
                        else {
                            if ( fileDownloadedListener != null ) {
                                // A null file in the callback means the download failed and
                                // nothing is on disk; an earlier copy is still reported when one
                                // exists.
                                if ( targetFile.exists() ) fileDownloadedListener.resourceLoaded(uri(), targetFile, "", true);// we will consider that null file in callback means 404
                                else fileDownloadedListener.resourceLoaded(uri(), null, "", true);
                            }
                        }

                        // we need to notify all queued
                        // listeners after this
                        for(Enumeration<Integer> e=mQueuedDls.keys();e.hasMoreElements();) {
                            Integer key = e.nextElement();
                            Hashtable<String, Listener> ht = mQueuedDls.get(key);

                            if( ht != null && ht.containsKey(fileName) ) {
                                mQueuedDls.remove(key);
                                Listener first = ht.get(fileName);
                                // call with true as the success is not going to be tested by instance
                                first.resourceLoaded(uri(), (success || targetFile.exists()) ? targetFile : null, "", true);
                            }
                        }

                        // Removed last, so requests arriving while listeners run are queued
                        // instead of starting a second download.
                        mTriedDls.remove(fileName);
                    }
                };

                // push to the urls under call (or already called)
                HttpQueue.addTask(d);
            }
            else { // ok we are already downloading this as a result of another request
                // but the listener may be different in this situation
                // therefore we must queue a new handling
                if ( fileDownloadedListener != null ) {
                    Hashtable<String, Listener> ht = new Hashtable<String, Listener>();
                    ht.put(fileName, fileDownloadedListener);
                    // Each waiting listener gets its own table under a new index, so several
                    // listeners for the same file can wait at once.
                    mQueuedDls.put(mQueuedDlsIndex++, ht);
                }
            }
        }
        
        // check it after all necessary have been fetched
        if ( file.exists() ) {
        	// notify listener of the file on disk (final parameter fromWeb)
            if ( fileDownloadedListener != null ) fileDownloadedListener.resourceLoaded(downloadUrl, file, "", false);
        }
        // not on disk
        else {
            // The listener is also called right away: with null and fromWeb false when the file is
            // not on disk yet, then again from the download with fromWeb true. With
            // updateIfDifferent and an existing file, it first gets the old file now.
            if ( fileDownloadedListener != null ) fileDownloadedListener.resourceLoaded(downloadUrl, null, "", false);
        	file = null;
        }

        return file;
    }

    /**
     * Persist a bitmap to a file in the cache folder.
     *
	 * @param toReplace				replace existing
	 * @param bitmap				the resource
	 * @param resourceDenominator	what to call the file
     * @param compressFormat		the format to compress with
	 * @param compressionSetting	the compression quality
     *
	 * @return the added file
	 */
	public synchronized File save(boolean toReplace, Bitmap bitmap, String resourceDenominator, Bitmap.CompressFormat compressFormat, int compressionSetting) {
		// The lock covers only this method; the other writers in this class do not take it.
		if(bitmap == null || resourceDenominator == null) return null;

        // build file and thread lock underlying IO
        File file = new File(mFolder + "/" + resourceDenominator);

        // An existing file is returned untouched unless toReplace is set.
        if ( file != null && file.exists() && !toReplace ) return file;

        FileOutputStream fos = null;
        try {
           fos = new FileOutputStream(file);
        } catch ( FileNotFoundException e ) {
        	e.printStackTrace();
            return null;
        }

        // Use the compress method on the BitMap
        bitmap.compress(compressFormat, compressionSetting, fos);

        try {
            fos.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }

		// Success is judged only by the file existing after compress.
		return file.exists() ? file : null ;
	}

	/**
     * Look up a file by name in the cache folder. This is not downloading files.
     *
     * @param resourceDenominator - the name of the file
     * @return the file, or null if it does not exist
     */
    public File getFile(String resourceDenominator) {

    	// Only looks on disk; never downloads.
    	if(resourceDenominator == null) return null;

        File file = new File(mFolder + "/" + resourceDenominator);

        // invalid file object at this point
        if ( !file.exists() )
        	return null;

        // now that we know it's true:
    	return file;
    }

}
