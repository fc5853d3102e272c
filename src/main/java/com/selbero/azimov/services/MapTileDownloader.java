/*
 * Downloads map overlay zip packages on a single-worker queue, unzips each one into the overlays
 * folder, and stores the resulting folder in prefs under a key built from the URL. Later requests
 * for that URL are then answered from prefs without a download. download() either attaches a
 * caller to a running download, rejects a malformed URL, answers from prefs, or queues a
 * FileDownloader. mUriInProgress holds the URLs of active downloads and is guarded by its own
 * lock: addTask adds to it and the finish listener removes from it. Registered listeners receive
 * queue counts and percentage progress for the download and unzip stages.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.NetworkUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * MapOverlay Downloader, using WorkQueue
 */
public class MapTileDownloader extends WorkQueue {

    /**
     * Observers get running and queued task counts through onUpdate, and per-URL integer
     * percentages through the two progress callbacks.
     */
    public interface MapOverlayDownloadListener {
        void onUpdate(int runningTasks, int queuedTasks);

        void onDownloadProgress(String overlayUrl, int progress);

        void onUnzipProgress(String overlayUrl, int progress);
    }

    private static MapTileDownloader instance;
    private ArrayList<MapOverlayDownloadListener> mListeners = new ArrayList<MapOverlayDownloadListener>();

    /**
     * Holds the URLs of queued or running downloads. Every access synchronizes on this list, and
     * the field is final so the lock object stays the same.
     */
    private final ArrayList<String> mUriInProgress = new ArrayList<String>();

    public static MapTileDownloader getInstance() {
        if (null == instance)
            instance = new MapTileDownloader();
        return instance;
    }

    //We only do one at a time
    private MapTileDownloader() {
        super(1);
    }

    public void addListener(MapOverlayDownloadListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(MapOverlayDownloadListener listener) {
        mListeners.remove(listener);
    }

    public void notifyListeners() {
        for (MapOverlayDownloadListener listener : mListeners) {
            listener.onUpdate(getNumTasksInRunningQueue(), getNumTasksInQueue());
        }
    }

    /**
     * Reports one fewer running task than notifyListeners. It is called from the finish listener,
     * so the download that is finishing is left out of the running count.
     */
    public void notifyListenersHack() {
        for (MapOverlayDownloadListener listener : mListeners) {
            listener.onUpdate(getNumTasksInRunningQueue() - 1, getNumTasksInQueue());
        }
    }

    public static void downloadTilePackage(Context context, String overlayUrl, final OnStringListener stringListener) {
        //Proxy the downloader as a function on the instance
        MapTileDownloader.getInstance().download(context, overlayUrl, stringListener);
    }

    /**
     * Download a tile package from the url and notify the listener of the state (if it is successful
     * or not). Prevent two concurrent downloads by adding listener to already running requests.
     *
     * @param context        a context
     * @param overlayUrl     the url to download
     * @param stringListener a string listener.
     */
    public void download(final Context context, final String overlayUrl, final OnStringListener stringListener) {
        // The key is the URL plus a suffix: for URL U it is "U_tiles_downloaded".
        String PREFS_TILES_DOWNLOADED = getTilesDownloadedPref(overlayUrl);

        synchronized (mUriInProgress) {
            // A URL that is already in progress never gets a second download. The running task is
            // given a finish listener built for this caller instead, and the method returns.
            if (mUriInProgress.contains(overlayUrl)) {
                FileDownloader fileDownloaderTask = FileDownloader.getFileDownloaderTask(overlayUrl);
                if (null != fileDownloaderTask) {
                    File file = getOverlayFile(context, overlayUrl);
                    if (file != null) {
                        fileDownloaderTask.setOnFinishListener(getOnFinishListener(context, file, overlayUrl, stringListener));
                    }
                }
                return; //Already downloading
            }
        }

        //Try to create a URL object to verify we have a sane url string.
        URL url;
        try {
            url = new URL(overlayUrl);
        } catch (MalformedURLException e) {
            if (null != stringListener) {
                // The third argument of onStringReady is false on every path in download() and
                // true only from the finish listener after a real download.
                stringListener.onStringReady(false, null, false);
            }
            notifyListeners();
            return;
        }

        // A stored folder means the package was already unzipped, so the caller gets that folder
        // at once and nothing is queued.
        if (Prefs.getInstance(context).contains(PREFS_TILES_DOWNLOADED)) {
            // Map tile package already built in app files

            String overlayFolder = Prefs.getInstance(context).get(PREFS_TILES_DOWNLOADED, null);
            if (null != stringListener) {
                stringListener.onStringReady(true, overlayFolder, false);
            }
            notifyListeners();
        } else {
            // Trigger tile package download

            // Check network first
            if (!NetworkUtil.isInternetConnected(context)) {
                if (null != stringListener) {
                    // Crouton needs an Activity, so the toast appears only for Activity contexts.
                    // Its text is a Settings override, with the string resource as the default.
                    if (context instanceof Activity) {
                        Crouton.showText((Activity) context,
                                Settings.getString("SEMANTICS_map_overlay_unavailable_toast", context.getString(R.string.map_overlay_unavailable_toast)),
                                Style.ALERT, R.id.crouton_place);
                    }
                    stringListener.onStringReady(false, null, false);
                }
                notifyListeners();
                return;
            }

            // First set progress listener
            OnProgressListener fileDownloaderListener = new OnProgressListener() {
                @Override
                public void onProgressChange(long current, long total) {
                    for (MapOverlayDownloadListener listener : mListeners) {
                        // The percentage comes from integer arithmetic: current 512 of total 2048
                        // gives 100*512/2048 = 25.
                        listener.onDownloadProgress(overlayUrl, (int) (100 * current / total));
                    }
                }
            };

            // The local file is named after the last segment of the URL path and placed in the
            // overlays folder.
            File file = getOverlayFile(context, url);
            FileDownloader fileDownloader = new FileDownloader(file, overlayUrl, fileDownloaderListener);
            fileDownloader.setOnFinishListener(getOnFinishListener(context, file, overlayUrl, stringListener));

            // addTask records the URL as in progress before the task is queued.
            addTask(fileDownloader);
            notifyListeners();
        }
    }

    /**
     * Get the output file local folder and path
     *
     * @param context    a context
     * @param urlString  the url string
     * @return local folder and path or null
     */
    private File getOverlayFile(Context context, String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // handled below
        }
        // Returns null for a malformed URL; the caller in download() checks for this before
        // attaching a listener.
        return url != null ? getOverlayFile(context, url) : null;
    }

    /**
     * Get the output file local folder and path
     *
     * @param context    a context
     * @param url        the url as a url object
     * @return local folder and path
     */
    private File getOverlayFile(Context context, URL url) {
        String overlayFileName, overlayName;
        // Save zipped map layers package
        File f = new File(url.getFile());
        // For a URL path such as "/tiles/city.zip", the name is "city.zip", so the file becomes
        // the overlays folder plus "city.zip".
        overlayName = f.getName();
        overlayFileName = MapOverlaysUtils.getOverlaysFolder(context) + overlayName;
        f = new File(overlayFileName);
        // Creates the overlays folder if it is missing, so the downloader has somewhere to write.
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Get the on finish listener for a downloader event
     *
     * @param context       the context
     * @param outFile       the destination file
     * @param overlayUrl    the overlay url
     * @param stringListener a string listener
     * @return            a OnFinishListener
     */
    private OnFinishListener getOnFinishListener(final Context context,
                                                 final File outFile,
                                                 final String overlayUrl,
                                                 final OnStringListener stringListener) {
        return new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                String overlayFolder = null;

                // Unzipping runs synchronously inside the finish callback. On a failed download or
                // a failed unzip, overlayFolder stays null, so the caller is told success is
                // false.
                if (success) {
                    // Trigger unzipping of layers package
                    overlayFolder = unzipOverlay(context, outFile, new OnProgressListener() {
                        @Override
                        public void onProgressChange(long current, long total) {
                            for (MapOverlayDownloadListener listener : mListeners) {
                                listener.onUnzipProgress(overlayUrl, (int) (100 * current / total));
                            }
                        }
                    },overlayUrl);
                }
                if (stringListener != null)
                    stringListener.onStringReady(overlayFolder != null, overlayFolder, true);
                else {
                    // Without a caller listener, an OnMapRefresh event for the URL is posted on
                    // the bus instead.
                    BusProvider.getInstance().post(new Places_F.OnMapRefresh(overlayUrl));
                }
                synchronized (mUriInProgress) {
                    // The URL stays marked in progress until unzipping and callbacks are done, so
                    // requests that arrive during the unzip are treated as in progress.
                    mUriInProgress.remove(overlayUrl);
                }
                notifyListenersHack();
            }
        };
    }

    public static boolean isOverlayBeingDownloaded(String overlayUrl) {
        MapTileDownloader downloader = getInstance();
        synchronized (downloader.mUriInProgress) {
            return downloader.mUriInProgress.contains(overlayUrl);
        }
    }

    public static String getTilesDownloadedPref(String overlayUrl) {
        return overlayUrl + "_tiles_downloaded";
    }

    /**
     * Opens the file twice: the ZipFile only counts entries to give the progress total, and the
     * stream feeds the extraction. Both are closed in finally, and any failure returns null.
     */
    public static String unzipOverlay(Context context, File file, OnProgressListener listener, String overlayUrl) {
        long nbZipFiles = 0;
        String overlayFolder = null;
        InputStream is = null;
        ZipFile zf = null;
        try {
            is = new FileInputStream(file);
            zf = new ZipFile(file);
            nbZipFiles = zf.size();
            overlayFolder = unzipOverlay(context,is,nbZipFiles,listener,overlayUrl);
        } catch (FileNotFoundException e) {
            Logger.e("MapUtil.downloadTilesPackage", "File not found: " + overlayUrl);
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (zf != null) zf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return overlayFolder;
    }

    /**
     * Extracts into the overlays folder. When FileUtil.unzip returns a file, its absolute path is
     * stored under the URL's pref key, which is what lets later download() calls skip the network.
     */
    public static String unzipOverlay(Context context, InputStream is, long nbZipFiles, OnProgressListener listener, String overlayUrl) {
        File overlaysDir = new File(MapOverlaysUtils.getOverlaysFolder(context));
        File file2 = null;
        String overlayFolder = null;
        try {
            Log.i("UNZIP", "start...");
            long l = System.currentTimeMillis();
            file2 = FileUtil.unzip(is, overlaysDir, nbZipFiles, listener);
            Log.i("UNZIP", "" + (System.currentTimeMillis() - l) + "ms");
        } catch (MalformedURLException e) {
            Logger.e("MapUtil.downloadTilesPackage", "Wrong url: " + overlayUrl);
        } catch (FileNotFoundException e) {
            Logger.e("MapUtil.downloadTilesPackage", "File not found: " + overlayUrl);
        } catch (IOException e) {
            Logger.e("MapUtil.downloadTilesPackage", "Failed to unzip: " + overlayUrl);
        }
        // Any caught exception leaves file2 null, so nothing is stored and null is returned.
        if (null != file2) {
            overlayFolder = file2.getAbsolutePath();
            Prefs.getInstance(context).put(getTilesDownloadedPref(overlayUrl), overlayFolder);
        }
        return overlayFolder;
    }

    public void addTask(FileDownloader task) {
        synchronized (mUriInProgress) {
            // The URL is registered before queueing, so a concurrent download() for the same URL
            // sees it as in progress.
            mUriInProgress.add(task.uri());
        }
        // Adding to the front puts the newest request ahead of downloads that are still waiting.
        super.addTaskToFront(task);
        notifyListeners();
    }

}
