package com.selbero.azimov.services;

import com.selbero.azimov.interfaces.OnStringListener;

import java.io.IOException;
import java.net.HttpURLConnection;

public class StringDownloader extends HttpRequest {

    /** The resulted object. */
    private String mResult;

    /** The uri */
    protected final String mUri;

    /** Optional listener */
    protected OnStringListener mOnStringListener;

    /**
	 * Instantiates a new string downloader.
	 * 
	 * @param uri
	 *            the uri
	 */
    public StringDownloader(String uri) {
        mUri = uri;
    }

    /**
	 * Instantiates a new string downloader.
	 * 
	 * @param uri
	 *            the uri
	 * @param onStringListener
	 *            the listener
	 */
    public StringDownloader(String uri, OnStringListener onStringListener) {
        mUri = uri;
        mOnStringListener = onStringListener;
    }

    @Override
    public String uri() {
        return mUri;
    }

    public String result() {
        return mResult;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection cn) throws IOException {
        // request a gzip response
        cn.setRequestProperty("Accept-Encoding", "gzip");
        return super.onSendHeaders(cn);
    }

    @Override
	public void onRead(HttpURLConnection cn) throws IOException {
		mResult = readString(cn);
	}

	@Override
	protected void onFinish(boolean flag) {		
		if (mOnStringListener != null)
			mOnStringListener.onStringReady(flag, result(), true);
	}

}
