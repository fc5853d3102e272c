/*
 * A dialog fragment that shows an AzimovWebView loaded from its arguments, either a URL (GET, or
 * POST when post data is given) or a static HTML string. initDataset finds the views, sets up the
 * WebView and its clients, and then calls load(). Clicked links go through CustomWebViewClient.
 * App and market schemes open outside the view, PDF links are downloaded and opened, and other
 * links load in place, with an Authorization header when the host matches the argument URL.
 * CustomWebChromeClient drives the progress bar and posts OnProgressRunning events on the bus.
 * Pause and resume are passed to the WebView by reflection.
 */
package com.selbero.azimov.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.FileCacher;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovWebView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class WebView_F extends AzimovDialog_F
{

	public static final String TAG = "WebView_F";
	/**
	 * Argument keys read by load, initGA and the web client; a non-empty EXTRA_URL wins over
	 * EXTRA_HTML_STRING.
	 */
	public static final String EXTRA_URL = "com.selbero.azimov.fragments.WebView_F.EXTRA_URL";
	public static final String EXTRA_POSTDATA = "com.selbero.azimov.fragments.WebView_F.EXTRA_POSTDATA";
	public static final String EXTRA_HTML_STRING = "com.selbero.azimov.fragments.WebView_F.EXTRA_HTML_STRING";
	public static final String EXTRA_AUTH_TOKEN = "com.selbero.azimov.fragments.WebView_F.EXTRA_AUTH_TOKEN";
	public static final String EXTRA_CANGOBACK = "com.selbero.azimov.fragments.WebView_F.EXTRA_CANGOBACK";

	protected AzimovWebView mWebView;
	private ProgressBar mProgressBar;

	/**
	 * Only EXTRA_URL is set here; the other extras are read only if they are added to this same
	 * arguments bundle before the view is set up.
	 */
	public static WebView_F getInstance(String url)
	{
		WebView_F f = new WebView_F();

		Bundle webviewArgs = new Bundle();
		webviewArgs.putString(EXTRA_URL, url);
		f.setArguments(webviewArgs);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only inflates the layout; views are looked up later in initDataset through getView(),
		// which is non-null only after this returns.
		View root = inflater.inflate(R.layout.fragment_webview, container, false);
		return root;
	}

	@Override
	protected void initDataset(Bundle savedInstanceState)
	{
		// init the GA
		initGA();

		mWebView = (AzimovWebView) getView().findViewById(R.id.webview);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.webview_progress);

		// A missing or empty config value leaves the WebView's default user agent in place.
		String agent = Settings.getString("CONFIG_USER_AGENT");
		if (!TextUtils.isEmpty(agent)) mWebView.getSettings().setUserAgentString(agent);
		mWebView.setWebViewClient(new CustomWebViewClient());

		/*
		 * Features enabled
		 */
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden, on the API levels where
		// setDisplayZoomControls exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mWebView.getSettings().setDisplayZoomControls(false);

		// Settings
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		// enable the viewport tag
		mWebView.getSettings().setUseWideViewPort(
				Settings.getBoolean("CONFIG_webview_enable_viewport", true));

		// focus
		mWebView.requestFocus(View.FOCUS_DOWN);
		// scrolling
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(true);
		// The cache mode is chosen once, at init. Online uses normal caching; offline prefers
		// cached copies even when they are stale, and falls back to the network.
		if (NetworkUtil.isInternetConnected(getApplicationContext()))
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// click request focus
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// Returning false lets the WebView still handle every touch; focus is requested so
				// that page inputs can take key input.
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_DOWN:
						if (!v.hasFocus()) v.requestFocus();
						break;
				}
				return false;
			}
		});

		// Download Listener
		mWebView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength)
			{
				// Downloads are only logged; no file is fetched here.
				Log.d(TAG, "url: " + url + "\n" + "mimetype: " + mimetype);
			}
		});

		// Launch/load the URL
		load();
	}

	@SuppressLint("NewApi")
	protected void load()
	{
		Bundle args = getArguments();
		// With no arguments nothing is loaded and the page stays blank.
		if (args == null) return;
		// internet url
		if (args.containsKey(EXTRA_URL) && !TextUtils.isEmpty(args.getString(EXTRA_URL)))
		{
			String url = args.getString(EXTRA_URL);
			String postdata = null;

			// backEnabled
			if (args.containsKey(EXTRA_CANGOBACK))
			{
				// Set only when the key is present; otherwise the AzimovWebView default is kept.
				mWebView.backEnabled = args.getBoolean(EXTRA_CANGOBACK);
			}

			if (args.containsKey(EXTRA_POSTDATA))
			{
				postdata = args.getString(EXTRA_POSTDATA);
			}

			prepareNewUrl(url, postdata);
		}
		// static page
		else if (args.containsKey(EXTRA_HTML_STRING)
				&& !TextUtils.isEmpty(args.getString(EXTRA_HTML_STRING)))
		{
			String html = args.getString(EXTRA_HTML_STRING);
			// Loaded with no base URL and no history URL.
			mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); // load the html
		}
	}

	public void cleanWebview()
	{
		// Stops any current load and clears history, so back navigation cannot return to a
		// previous page; prepareNewUrl calls this before every new load.
		mWebView.stopLoading();
		mWebView.clearView();
		mWebView.clearHistory();
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause()
	{
		super.onPause();
		try
		{
			// WebView.onPause is looked up and called by name, and any lookup or invocation
			// failure is caught and ignored so the fragment's pause still completes.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
		}
		catch (ClassNotFoundException cnfe)
		{
		}
		catch (NoSuchMethodException nsme)
		{
		}
		catch (InvocationTargetException ite)
		{
		}
		catch (IllegalAccessException iae)
		{
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume()
	{
		super.onResume();
		try
		{
			// Mirrors onPause, calling WebView.onResume by name and ignoring the same failures.
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mWebView, (Object[]) null);
		}
		catch (ClassNotFoundException cnfe)
		{
		}
		catch (NoSuchMethodException nsme)
		{
		}
		catch (InvocationTargetException ite)
		{
		}
		catch (IllegalAccessException iae)
		{
		}
	}

	public void prepareNewUrl(String url, String postdata)
	{
		// clean the webview out
		cleanWebview();
		// A null or empty postdata gives a plain GET. Otherwise the page is POSTed, with a body
		// made by EncodingUtils.getBytes from the string using the charset name given.
		if (postdata == null || postdata.length() == 0)
		{
			mWebView.loadUrl(url);
		}
		else
		{
			mWebView.postUrl(url, EncodingUtils.getBytes(postdata, "BASE64"));
		}
	}

	@Override
	protected void initGA()
	{
		Bundle args = getArguments();
		if (args == null) return;
		// internet url
		if (args.containsKey(EXTRA_URL) && !TextUtils.isEmpty(args.getString(EXTRA_URL)))
		{
			mGAPageUri = Model.getPid(getActivity()) + "/Browser/" + args.getString(EXTRA_URL);
		}
	}

	protected class CustomWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// True tells the WebView not to load the URL itself. Every branch after the context
			// check returns true, including the last one, which loads the URL through view.loadUrl
			// so that headers can be added.
			boolean isOverriden = false;
			Uri uriUrl = Uri.parse(url);

			Context context = getActivity();
			// if the context is invalid do nothing
			if (context == null || context instanceof Activity && ((Activity) context).isFinishing()) return isOverriden;

			// app's own schemes and market links are opened externally
			if (uriUrl.getScheme().equalsIgnoreCase(Model.getPid(context))
					|| uriUrl.getScheme().equalsIgnoreCase(getString(R.string.app_url_scheme))
					|| uriUrl.getScheme().equalsIgnoreCase("market"))
			{
				Util.intent_actionView(context, url, "Open link");
				isOverriden = true;
			}
			// try to download the pdf
			else if (url.contains(".pdf"))
			{
				// OnProgressRunning(false) is posted from the callback below, whether or not a file
				// was returned.
				BusProvider.getInstance().post(new OnProgressRunning(true));

				// The result comes back through the listener and is moved to the UI thread before
				// the PDF is opened; the byte-progress callback ignores its values.
				FileCacher.loadPdf(context, url, false, null, new FileCache.Listener()
				{
					
					@Override
					public void resourceLoaded(String uri, final File fileDownloaded, String errorMsg,
							boolean newThread)
					{
						Util.runOnUiThread(WebView_F.this, new Runnable()
						{
							@Override
							public void run()
							{
								// A null file means nothing is opened, but the progress state is
								// still turned off.
								if (fileDownloaded != null)
								{
									Util.openPdf(getActivity(), fileDownloaded);
								}
								BusProvider.getInstance().post(new OnProgressRunning(false));
							}
						});
					}
				}, new OnProgressListener()
				{
					@Override
					public void onProgressChange(long bytesRead, long contentLength)
					{}
				});
				isOverriden = true;
			}
			else
			{
				isOverriden = true;
				// check if there is an Auth token
				Bundle args = getArguments();

				if (args != null
						&& !TextUtils.isEmpty(args.getString(EXTRA_AUTH_TOKEN))
						&& isSameHostAsArgumentUrl(uriUrl, args))
				{
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Authorization",
							args.getString(EXTRA_AUTH_TOKEN));
					view.loadUrl(url, extraHeaders);
				}
				else
				{
					view.loadUrl(url);
				}
			}

			return isOverriden;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Only delegates to the default behaviour.
			super.onPageFinished(view, url);
		}

		private boolean isSameHostAsArgumentUrl(Uri uri, Bundle args)
		{
			// Returns false when the argument URL is empty or has no host, or when the clicked URI
			// has no host, since equalsIgnoreCase(null) is false.
			String baseUrl = args.getString(EXTRA_URL);
			if (TextUtils.isEmpty(baseUrl)) return false;
			String baseHost = Uri.parse(baseUrl).getHost();
			return baseHost != null && baseHost.equalsIgnoreCase(uri.getHost());
		}
	}

	public interface OnProgressChangedListener
	{
		public void onProgressChanged(int newProgress);
	}

	private class CustomWebChromeClient extends WebChromeClient
	{

		/**
		 * This is 0 until the first report. The bar is made visible while it is 0 or after a load reached 100.
		 */
		private int previousProgress;

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);
			// only show progress while the fragment is not paused
			if (!mIsFragmentPaused)
			{
				// update only if there is a change
				if (newProgress != previousProgress)
				{
					// first update, or a new load after the last one reached 100
					if (previousProgress == 0 || previousProgress >= 100)
					{
						mProgressBar.setVisibility(View.VISIBLE);
					}

					if (newProgress < 100)
					{
						mProgressBar.setProgress(newProgress);
					}
					else
					{
						mProgressBar.setVisibility(View.GONE);
					}

					// tell listeners whether loading is still running
					BusProvider.getInstance().post(new OnProgressRunning(newProgress < 100));

					previousProgress = newProgress;
				}
			}
			else
			{
				mProgressBar.setVisibility(View.GONE);
				BusProvider.getInstance().post(new OnProgressRunning(false));
			}

		}
	}

	public void refresh()
	{
		if (mWebView != null)
		{
			// Only requests a new layout; the page is not reloaded.
			mWebView.requestLayout();
		}
	}

}
