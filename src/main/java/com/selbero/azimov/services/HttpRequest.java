/*
 * An abstract task that runs one HTTP exchange over HttpURLConnection and leaves each stage to
 * overridable hooks. run stamps the start time, calls runRequest and hands the outcome to
 * onFinish. runRequest asks onWrite for a body, opens and configures the connection, sends
 * headers, writes the body as raw String bytes, a streamed HttpEntity or a multipart form built
 * from a Map, and then passes the response to onResponseCode, or to onReceiveHeaders and onRead.
 * The start time, elapsed time and saved error body feed running, since, time and errorResponse.
 */
package com.selbero.azimov.services;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public abstract class HttpRequest extends Task
{
	private static final String TAG = "HttpRequest";
	public static String URI = "URI";
	public static String SINCE = "Since";
	public static String CODE = "Code";
	public static String RETURN = "Return";
	public static String TRANSPORT = "Transport";
	public static String TIME_MS = "Time (ms)";
	public static String POST = "Post";
	public static String RESPONSE = "Response";
	/**
	 * Marks the part boundaries in the multipart body and is also sent in the Content-Type header,
	 * so both uses must stay the same string.
	 */
	private final static String BOUNDRY = "**********";
	
	/**
	 * Set once by the constructors from Model.getPid; it stays empty if Model.CONTEXT is null when
	 * the request is built.
	 */
	protected String mPid = "";
	
	/**
	 * Held for the whole exchange in runRequest, so concurrent calls on the same instance run one
	 * after another.
	 */
	protected final Object sync_ = new Object();
	
	
	//returns the URL this request is sent to
	public abstract String uri();


	@Override
	public String uid()
	{

		return uri();
	}
	public String description()
	{
		return "Http Request";
	}

	private String transport_;
	private Date since_;
	/**
	 * Set only when runRequest leaves its synchronized block normally or skips the request for an
	 * empty body; it stays null after any exception.
	 */
	private Long mTimeElapsed;
	private String mErrorResponse;
	
	//serves as a callback to allow the caller to know how the http request progressed
	public interface ResultListener
	{
		public void onSuccess(Object result);
		public void onFailure(String error);
	}
	public HttpRequest() { 
		super(0); 
		mPid = Model.CONTEXT == null ? "" : Model.getPid(Model.CONTEXT);
		}
	public HttpRequest(int flag) { 
		super(flag);
		mPid = Model.CONTEXT == null ? "" : Model.getPid(Model.CONTEXT);
		}
	public final boolean running()
	{
		// True once run has started and neither an elapsed time nor an error message has been
		// recorded. A request that ends in an exception never gets an elapsed time, so it stops
		// counting as running only through its error message.
		return since_ != null && mTimeElapsed == null && getErrorMessage() == null;
	}
	
	public final String since()
	{
		return since_ == null ? "" : DateUtil.datetime_to_iso(since_);
	}
	
	public final String time()
	{
		return mTimeElapsed == null ? "" :  mTimeElapsed.toString() ; 
	}
	
	public final String transport()
	{
		return transport_ == null ? "" :  transport_ ; 
	}
	public final String errorResponse()
	{
		return mErrorResponse == null ? "" :  mErrorResponse ; 
	}		
	
	/**
	 * When the connection has no error stream, any earlier mErrorResponse is left unchanged.
	 */
	protected final void saveErrorResponse(HttpURLConnection connection)
	{
		if(connection != null)
		{
			InputStream es = connection.getErrorStream();
			if(es != null)
			{
				mErrorResponse = DataUtil.stringFromStream(es);
			}
		}
	}
	
	/**
	 * Only 200, 201, 206 and 204 count as success, so a 304 or any other code is treated as a
	 * failure.
	 */
	protected boolean isResponseCodeValid()
	{
		switch (getResponseCode())
		{
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_PARTIAL:
			case HttpURLConnection.HTTP_NO_CONTENT:
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public boolean failed()
	{
		return !isResponseCodeValid();
	}
	
	/**
	 * Used only when onWrite returns a body; without a body the connection keeps its default
	 * method, which is GET.
	 */
	protected String writeMethod()
	{
		return "POST";
	}
	
	/**
	 * Returning null sends no body. Returning "" skips the network call entirely, and runRequest
	 * then reports success.
	 */
	protected Object onWrite() throws IOException
	{
		//When overriding this method you can return a String, HttpEntity or Map object
		return null;
	}
	
	/**
	 * Perform the request and read back the contents
	 * @return true if the request succeeded
	 */
	protected boolean runRequest()
	{
		boolean ret = false;
		String url = uri();
		if (!TextUtils.isEmpty(url))
		{
			// Only spaces and newlines are touched before the URL is parsed; for example "a b\n"
			// becomes "a%20b".
			url = url.replaceAll(" ", "%20");
			url = url.replaceAll("\n", "");
			HttpURLConnection connection = null;
			try
			{
				synchronized (sync_)
				{
					long start_time = System.currentTimeMillis();
					// onWrite runs inside the timed region, so the time spent building the body
					// counts toward the elapsed time.
					Object entity = onWrite();
					//if 'entity' is an empty string, don't perform the request
					if(entity != null && entity instanceof String 
						&& ((String) entity).equals(""))
					{
						// No connection is opened and the response code is left unchanged, yet the
						// request still counts as successful.
						mTimeElapsed = System.currentTimeMillis() - start_time;
						return true;
					}
					URL requestUrl = new URL(url);
					// Accept all cookies
					if (CookieHandler.getDefault() == null)
						CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
					// The cookie manager installed just above is created only when no default
					// handler exists, so every later connection shares its cookies.
					connection = (HttpURLConnection) requestUrl.openConnection();
					onConfigureConnection(connection);
					// The boolean returned by onSendHeaders is ignored here.
					onSendHeaders(connection);
					if (entity != null)
					{
						// The method and output mode must be set before getOutputStream is first
						// called, because the connection rejects these changes after that.
						connection.setRequestMethod(writeMethod());
						connection.setDoOutput(true);
						if (entity instanceof HttpEntity)
						{
							String contentType = ((HttpEntity) entity).getContentType().getValue();
							connection.setRequestProperty("Content-Type", contentType);
							InputStream is = ((HttpEntity) entity).getContent();
							DataUtil.streamFromStream(connection.getOutputStream(), is);
						}

						byte[] writeBytes = null;
						
						if (entity instanceof String)
						{
							// Encoded with the platform default charset. No Content-Type is set in
							// this branch, so it has to come from onSendHeaders.
							writeBytes = ((String) entity).getBytes();
						}
						else if (entity instanceof Map<?, ?>)
						{
							// The body starts with "--" and the boundary. Each part adds CRLF, its
							// headers, a blank line, its content, CRLF, and "--" plus the boundary
							// again. The closing "--" and CRLF end the body. Map values that are
							// neither a Bitmap nor a String are skipped.
							connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + BOUNDRY);

							DataOutputStream request = new DataOutputStream(connection.getOutputStream());
							Map<String, Object> postData = (Map<String, Object>) entity;
							request.writeBytes(TWO_HYPHENS);
							request.writeBytes(BOUNDRY);
							for(String key : postData.keySet())
							{
								Object data = postData.get(key);
								if(data instanceof Bitmap)
								{
									addImageToOutputStream(request, key, (Bitmap) data);
								}
								else if(data instanceof String)
								{
									addStringToOutputStream(request, key, (String) data);
								}
							}
							request.writeBytes(HttpRequest.TWO_HYPHENS);
							request.writeBytes(HttpRequest.LINEEND);
							request.flush();
							request.close();
						}
						// Only the String branch fills writeBytes; the Map and HttpEntity branches
						// have already written their bodies.
						if (writeBytes != null)
						{
							OutputStream os = connection.getOutputStream();
							os.write(writeBytes);
						}
					}
					connection.connect();
					int code = connection.getResponseCode();
					setResponseCode(code);
					setErrorMessage(connection.getResponseMessage());
					// Cleared so that an error body saved by an earlier run does not make
					// readString return stale text.
					mErrorResponse = null;
					
					// If onResponseCode returns true, the request succeeds whatever the code is,
					// and onReceiveHeaders and onRead are both skipped.
					if (onResponseCode(code, connection))
					{
						ret = true;
					}
					else if (isResponseCodeValid())
					{
						// If onReceiveHeaders returns false, the request fails and the body is not
						// read, even for a 2xx code.
						ret = onReceiveHeaders(connection);
						if (ret)
						{
							onRead(connection);
						}
					}
					else
					{
						saveErrorResponse(connection);
						Logger.e(getClass().getSimpleName(), "Accessing " + url + ": HTTP Error " + getResponseCode() + " - " + getErrorMessage() + " - " + (mErrorResponse != null ? mErrorResponse : ""));
					}
					mTimeElapsed = System.currentTimeMillis() - start_time;
				}
			}
			catch(SocketTimeoutException exp)
			{
				Logger.e(getClass().getSimpleName(), "msg: timed out runRequest( " + url + " ), throw: " + exp);
				setErrorMessage("Connection timed out");
				ret = false;
			}
			catch (MalformedURLException exp)
			{
				// Reached when new URL cannot parse the text, before any connection is opened.
				Logger.e(getClass().getSimpleName(), "msg: malformed URL: " + url + ", throw: " + exp);
				ret = false;
				setErrorMessage("Connection timed out");
			}
			catch (IOException exp)
			{
				ret = false;
				Logger.e(getClass().getSimpleName(), "msg: error runRequest( " + url + " ), throw: " + exp);
				// A message already recorded at an earlier step, such as the response message,
				// takes priority over the exception text.
				if (getErrorMessage() == null)
					setErrorMessage(exp.toString());
				if (connection != null)
				{
					try
					{
						setResponseCode(connection.getResponseCode());
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				// Attempt to pull down the error stream.
				if (connection != null && connection.getErrorStream() != null)
				{
					saveErrorResponse(connection);
				}
				else
				{
					mErrorResponse = exp.getMessage();
				}
				// onRead still runs on failure, and readString then returns the saved error text
				// instead of reading the input stream.
				if (connection != null && (getResponseCode() != 0 || !TextUtils.isEmpty(errorResponse()))) 
				{
					try 
					{
						onRead(connection);
					}
					catch (IOException exp2) 
					{
						exp2.printStackTrace();
					}
				}
			}
			catch (Throwable exp)
			{
				ret = false;
				Logger.e(getClass().getSimpleName(), "msg: runRequest( " + url + " ), throw: " + exp);
				Log.e(getClass().getSimpleName(), "msg: runRequest( " + url + " )", exp);
				setErrorMessage(exp.getMessage());
				// Used as a fallback when the failure happened before a connection existed and the
				// exception carried no message.
				if (connection == null && getErrorMessage() == null)
					setErrorMessage("Connection timed out");
			}
			finally
			{
				// This also runs after the early return for an empty body; the connection is null
				// there, so nothing is closed.
				if (connection != null)
					connection.disconnect();
			}
		}

		return ret;
	}
	
	private static final String TWO_HYPHENS = "--";
	private static final String LINEEND = "\r\n";
	
	/**
	 * Writes one part using JPEG at quality 100 with the file name key plus ".jpg". IOExceptions
	 * are printed and swallowed, so the part may be left incomplete.
	 */
	private void addImageToOutputStream(DataOutputStream request, String key, Bitmap b)
	{
		String headers = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"";
		StringBuffer data = new StringBuffer();
		data.append(LINEEND);
		data.append(headers);
		data.append(LINEEND);
		data.append(LINEEND);

		try
		{
			request.writeBytes(data.toString());

			b.compress(Bitmap.CompressFormat.JPEG, 100, request);

			request.writeBytes(LINEEND);
			request.writeBytes(TWO_HYPHENS);
			request.writeBytes(BOUNDRY);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the part headers, the field value is encoded as UTF-8; the Content-Disposition line
	 * keeps its trailing semicolon.
	 */
	private void addStringToOutputStream(DataOutputStream request, String key, String value)
	{
		String headers = "Content-Disposition: form-data; name=\"" + key + "\";";
		StringBuffer data = new StringBuffer();
		data.append(LINEEND);
		data.append(headers);
		data.append(LINEEND);
		data.append(LINEEND);
		data.append(value);
		data.append(LINEEND);
		data.append(TWO_HYPHENS);
		data.append(BOUNDRY);

		try
		{
			request.write(data.toString().getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the start time, runs the request and reports the result.
	 */
	@Override
	public final void run()
	{
		// Set before runRequest starts, so running reports true while the exchange is in progress.
		since_ = new Date();
		boolean success = runRequest();
		onFinish(success);
	}
	
	protected void onConfigureConnection(HttpURLConnection connection)
	{
		connection.setInstanceFollowRedirects(true);
		// Allows 15 seconds each for connecting and reading. A timeout ends up in the
		// SocketTimeoutException handler of runRequest.
		connection.setConnectTimeout(15*1000);
		connection.setReadTimeout(15*1000);
	}

	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException
	{
		connection.setRequestProperty("User-Agent", XomoAPI.USER_AGENT);
		connection.setRequestProperty("Accept", "*/*");

		// Each link in the chain is checked so that a missing controller or context simply skips
		// the identity encoding.
		if (Controller.getInstance() != null
				&& Controller.getInstance().getApplicationContext() != null
				&& Controller.getInstance().getApplicationContext().getResources()
						.getBoolean(R.bool.httpUrlConnection_identity))
		{
			// Request uncompressed responses
			connection.setRequestProperty("Accept-Encoding", "identity");
		}

		return false;
	}
	
	protected void set_basic_auth(HttpURLConnection connection, String user, String password) throws IOException
	{
		// encode...
		String basic = user + ":" + password;
		// Uses the platform default charset; for example, user "a" and password "b" give "a:b",
		// which encodes to "Basic YTpi".
		String encoded = new String(Base64.encodeBase64(basic.getBytes()));
		String header = "Basic " + encoded;
		connection.setRequestProperty("Authorization", header);
	}
	
	protected void onPost(HttpURLConnection connection) throws IOException
	{		
	}
	
	protected boolean onResponseCode(int code, HttpURLConnection connection) throws IOException
	{
		return false;
	}
	
	protected boolean onReceiveHeaders(HttpURLConnection connection) throws IOException
	{
		return true;
	}

	protected void onRead(HttpURLConnection connection) throws IOException { }

	/**
	 * Subclass to return the image returned from the uri, or null if none
	 * @return the image, or null
	 */
	protected Bitmap image()
	{
		return null;
	}
	

	/**
	 * Subclass call to read back the data
	 * @param connection
	 * @return the String read back from the server or null
	 * @throws IOException
	 */
	protected String readString(HttpURLConnection connection) throws IOException
	{
		// A saved error body is returned as it is, without reading the input stream. The body is
		// unzipped only when Content-Encoding is exactly "gzip", because TextUtils.equals is case
		// sensitive, and it is decoded with the default charset.
		String ret = null;
		
		String error = errorResponse();
		if (TextUtils.isEmpty(error))
		{
			InputStream is = connection.getInputStream();
			if (is != null)
			{
				if (TextUtils.equals(connection.getHeaderField("Content-Encoding"), "gzip"))
				{
					is = new GZIPInputStream(is);
				}
				byte[] data = DataUtil.bytesFromStream(is);
				ret = new String(data);
				try
				{
					is.close();
				}
				catch (IOException e2)
				{
					Logger.e("readString", e2.toString());
				}
			}
		}
		else
		{
			ret = error;
		}

		return ret;
	}
	
	/* Decompresses gzip data in small chunks. */
	public static String decompress(byte[] in) throws IOException
	{
		
		// Inflates a gzip byte array into a string, reading 32 bytes at a time and decoding the
		// whole output with the default charset.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( in  );
		// The gzip header is read in the constructor, so input that is not gzip fails here with an
		// IOException.
		GZIPInputStream gzipIn = new GZIPInputStream( byteArrayInputStream, 32 );
		StringBuilder string = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] data = new byte[ 32 ];
		int bytesRead;
		while ((bytesRead = gzipIn.read(data)) != -1) 
		{
			bytes.write(data, 0, bytesRead);
		}
		string.append(bytes.toString());
		gzipIn.close();
		byteArrayInputStream.close();
		return string.toString();
	}
}
