/*
 * Caches a downloaded file in the files folder under the app cache, naming it from an optional
 * title, an MD5 of the URI and an extension. getFile returns the cached file when it exists.
 * Otherwise it queues a download to a .temp file, renames it into place on success, and reports
 * through the downloaded listener. The progress listener and content type are handed to the
 * downloader when getFile queues it, so they must be set first, as loadPdf does.
 */
package com.selbero.azimov.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.MathUtil;

import java.io.File;

public class FileCacher {

	private FileCache.Listener fileDownloadedListener;
	private OnProgressListener fileDownloadingListener;
	private boolean mNeedAuth;
	private String mExt;
	private String mFileTitle;
	private String mContentType;

	private static final String FOLDER_NAME = "files";
	private File mFolder;

	protected String mUri;

	public FileCacher(Context context, String uri, boolean auth, String ext) {
		this(context, uri, auth);

		mExt = ext;
	}

	public FileCacher(Context context, String uri, boolean auth, String ext,
			String title) {
		this(context, uri, auth, ext);

		mFileTitle = title;
	}

	public FileCacher(Context context, String uri, boolean auth) {

		mUri = uri;
		mNeedAuth = auth;
		mFolder = new File(Model.getAppCacheFolder(context) + FOLDER_NAME
				+ File.separator);

		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}
	}

	/**
	 * Title "Guide" with ext "pdf" gives Guide.<md5 of uri>.pdf. With no title the name starts
	 * with the hash, and with no extension .pdf is used.
	 */
	protected String getFileFullName() {
		String fileName = "";

		if (!TextUtils.isEmpty(mFileTitle)) {
			fileName += mFileTitle + "." + MathUtil.md5(mUri);
		} else {
			fileName += MathUtil.md5(mUri);
		}

		if (!TextUtils.isEmpty(mExt)) {
			fileName += "." + mExt;
		} else {
			fileName += ".pdf";
		}

		return fileName;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	private File path() {

		return new File(mFolder + File.separator + getFileFullName());
	}

	private File tempPath() {

		return new File(mFolder + File.separator + getFileFullName() + ".temp");
	}

	public boolean exists() {
		File file = path();
		return file.exists();
	}

	public synchronized void setDownloadedListener(
			FileCache.Listener mFileDownloadedListener) {
		this.fileDownloadedListener = mFileDownloadedListener;
	}

	public synchronized void setDownloadingListener(
			OnProgressListener mFileDownloadingListener) {
		this.fileDownloadingListener = mFileDownloadingListener;
	}

	/**
	 * Returns null whenever a download is queued; the file then arrives only through the
	 * downloaded listener. That listener's last argument is false for a cache hit and true after a
	 * download. A leftover temp file is deleted first so the download starts fresh.
	 */
	public synchronized File getFile() {
		final File file = path();

		if (file != null && file.exists()) {
			if (this.fileDownloadedListener != null) {
				this.fileDownloadedListener.resourceLoaded(mUri, file, "",
						false);
			}
		} else {
			File tempFile = tempPath();

			if (tempFile.exists())
				tempFile.delete();

			HttpQueue.addTask(new FileDownloader(tempFile, mUri,
					this.fileDownloadingListener, mNeedAuth, false, mContentType) {

				// The listener is read when the download finishes, so one set after getFile is
				// still called. On failure it receives a null file and the error message.
				@Override
				public void onFinish(boolean success) {
					if (success) {
						if (file.exists())
							file.delete();

						// Any older file is deleted before the rename so the completed download
						// takes its place.
						mDestination.renameTo(file);
						if (FileCacher.this.fileDownloadedListener != null) {
							FileCacher.this.fileDownloadedListener
									.resourceLoaded(uri(), file, "", true);
						}

					} else {

						if (FileCacher.this.fileDownloadedListener != null) {

							FileCacher.this.fileDownloadedListener
									.resourceLoaded(uri(), null,
											getErrorMessage(), true);
						}

					}

				}
			});
			return null;
		}

		return file;
	}

	public static void loadPdf(Context context, String link, boolean auth,
			String title, FileCache.Listener downloadedListener,
			OnProgressListener downloadingListener) {

		FileCacher pdfCacher;

		pdfCacher = new FileCacher(context, link, auth, "pdf", title);

		pdfCacher.setDownloadedListener(downloadedListener);
		pdfCacher.setDownloadingListener(downloadingListener);
		pdfCacher.setContentType("application/pdf");

		pdfCacher.getFile();

	}

	public static ProgressDialog sDIALOG_LOAD_DOC;
}
