package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.util.Logger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class HttpHeadRequest
{
	public static final String TAG = "HttpHeadRequest";
	
	/**
	 * Returns the content-length header for the provided URL, or -1
	 * @param url the URL to query
	 * @return the content length, or -1
	 */
	public static int getContentLength(String url)
	{
		// -1 covers both a failed request and a response without a usable Content-Length.
		int ret = -1;
		HeadParams params = getHttpHead(url);
		if (params != null)
			ret = params.contentLength;
		return ret;
	}
	/**
	 * Performs a HEAD request and collects the interesting response headers.
	 * @param urlServlet the URL to query
	 * @return the parsed headers, or null if the request failed
	 */
	public static HeadParams getHttpHead(String urlServlet) {
	  // Stays null only when the request throws IOException; any response, whatever its status
	  // code, yields a HeadParams.
	  HeadParams ret = null;
		HttpClient httpclient = new DefaultHttpClient();

	   HttpHead httpHead = new HttpHead(urlServlet);
	   httpHead.setHeader("Accept-Encoding", "gzip");
	   httpHead.setHeader("Accept", "*/*");
	   httpHead.setHeader("User-Agent", XomoAPI.USER_AGENT);
	   try
	   {
			HttpResponse response = httpclient.execute(httpHead);
			ret = new HeadParams();

			Header lastmodified = response.getFirstHeader("Last-Modified");
			if (lastmodified != null && !TextUtils.isEmpty(lastmodified.getValue()))
			{
				try
				{
					// Stored as milliseconds since the epoch; an unparsable date leaves 0, the
					// same as a missing header.
					ret.lastModified = DateUtils.parseDate(lastmodified.getValue()).getTime();
				}
				catch (DateParseException e1)
				{
					ret.lastModified = 0;
					Logger.e(TAG, e1);
				}
			}

			Header contentLength = response.getFirstHeader("Content-Length");
			if (contentLength != null && !TextUtils.isEmpty(contentLength.getValue()))
			{
				try
				{
					// A value beyond Integer.MAX_VALUE, e.g. "3000000000", fails to parse and
					// falls back to -1.
					ret.contentLength = Integer.parseInt(contentLength.getValue());
				}
				catch (NumberFormatException e)
				{
					ret.contentLength = -1;
					Logger.e(TAG, e);
				}
			}

			// etag
			Header etag = response.getFirstHeader("ETag");
			if (etag != null)
				ret.eTag = etag.getValue();

			// content encoding
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null)
				ret.isGZip = "gzip".equalsIgnoreCase(contentEncoding.getValue());

		}
		catch (IOException e)
		{
			Logger.e(TAG, e);
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}

	  return ret;
	}

	/** Holds information received from HEAD request */
	public static class HeadParams
	{
		
		public int contentLength = -1;
		public long lastModified = 0;
		public String eTag = null;
		public boolean isGZip = false;
	}

}
