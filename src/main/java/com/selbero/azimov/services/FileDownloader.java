/*
 * Downloads one URI to a destination file and keeps that response's headers, serialized, in a
 * sibling file with the ".header" suffix, so that a later run can send conditional headers or
 * resume a partial body. runRequest reads the saved headers and sets mRange when the local file is
 * shorter than the saved Content-Length and a HEAD request shows the same ETag; onSendHeaders then
 * sends either that Range or the If-Modified-Since/If-None-Match validators. onRead streams the
 * body through a StreamFromStream into the destination, or into a ".gzip" sibling when the
 * response is gzip-encoded. It saves fresh headers only for full responses and appends only for a
 * 206 whose ETag matches the saved one. mRange and mStreamFromStream are the state these hooks
 * share on one instance.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.MathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDownloader extends HttpRequest {
    /**
     * Appended to the destination's absolute path to name the header file; deleteFileAndHeader
     * relies on the same naming.
     */
    private static final String HEADER_FILE_SUFFIX = ".header";

    private final String mUri;
    /**
     * Final file path; gzip-encoded bodies go to this path with ".gzip" appended, both when
     * written in onRead and when measured in runRequest.
     */
    protected File mDestination;
    
    /**
     * Given to each StreamFromStream that onRead creates, so it receives progress from the first
     * byte.
     */
    private OnProgressListener mFirstFileDownloadingListener;
    private OnFinishListener mOnFinishListener;
    /**
     * Created only in onRead, so it stays null until the body starts copying.
     */
    private StreamFromStream mStreamFromStream;
    
    private boolean mAuthRequired;
    /**
     * Defaults to true; when false, a non-resumed request carries no If-Modified-Since or
     * If-None-Match.
     */
    private boolean mSendValidationHeader;
    /**
     * Null or empty disables the check in onReceiveHeaders; otherwise the response Content-Type
     * must contain this text.
     */
    private String mContentType;
    
    private boolean mCheckIfContentLengthSame;
    /**
     * Either null, which means a full request, or "bytes=N-", set in runRequest and sent as the
     * Range header.
     */
    private String mRange;
    
    /**
     * Base constructor: no Authorization header, no content-type check, validation headers on.
     */
    public FileDownloader(File dest, String uri, OnProgressListener fileDownloadingListener) {
        mDestination = dest;
        mUri = uri;
        mFirstFileDownloadingListener = fileDownloadingListener;
        mAuthRequired = false ;
        mCheckIfContentLengthSame = false;
        mSendValidationHeader = true;
    }

    public FileDownloader(File dest, String uri, OnProgressListener fileDownloadingListener, OnFinishListener onFinishListener){
        this(dest, uri, fileDownloadingListener);
        mOnFinishListener = onFinishListener;
    }

    /**
     * Variant that may add the Authorization header and require a Content-Type substring.
     */
    public FileDownloader(File dest, String uri, OnProgressListener fileDownloadingListener, boolean authRequired, 
            boolean checkIfContentLengthSame, String contentType){
        this(dest, uri, fileDownloadingListener);
        mAuthRequired = authRequired;
        mCheckIfContentLengthSame = checkIfContentLengthSame;
        mContentType = contentType;
    }
    
    /**
     * Forwards the listener only once onRead has created the stream; a listener added before that
     * is not kept.
     */
    public void addFileDownloadingListener(OnProgressListener fileDownloadingListener) {
        if (mStreamFromStream != null) {
            mStreamFromStream.addFileDownloadingListener(fileDownloadingListener);
        }
    }
    
    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.mOnFinishListener = onFinishListener;
    }
    
    public void setSendValidationHeader(boolean sendHeader) {
        this.mSendValidationHeader = sendHeader;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
	protected boolean runRequest() {
    	// A missing or unreadable header file yields null, which skips the resume check and leads
    	// to a full or conditional request.
    	Map<String,List<String>> headerFieldsLocal = loadHeadersFromFile();
    	if(headerFieldsLocal != null) {
    	    String localHeaderETag = getHeaderFieldString(headerFieldsLocal,"ETag");
    	    // With null as the fallback, a missing or unparseable Content-Length yields null, and
    	    // the test below then skips resuming.
    	    Integer localHeaderContentLength = MathUtil.parseInteger(getHeaderFieldString(headerFieldsLocal,"Content-Length"), null);
    	    
        	if(!TextUtils.isEmpty(localHeaderETag) && localHeaderContentLength != null && localHeaderContentLength > 0) {
    
        		// onRead stores gzip bodies in the ".gzip" sibling, so the partial length must be
        		// taken from that file.
        		boolean isGZip = isContentEncodingGZip(headerFieldsLocal);
    
        		File currentDownloadedFile;
        		if(isGZip)
        		    currentDownloadedFile = new File(mDestination.getAbsolutePath() + ".gzip");
        		else
        		    currentDownloadedFile = mDestination;
    
        		if(currentDownloadedFile.exists()) {
    
        		    // Example: saved Content-Length 1000 and 400 bytes on disk leads to a HEAD
        		    // request; 1000 bytes on disk means the file is complete, and no Range is set.
        		    long localFileLength = currentDownloadedFile.length();
        		    
        		    /* check if the local file is incomplete */
        		    if(localHeaderContentLength > localFileLength) {
        		        
        		        /* first do a HEAD request to see if the remote file is the same */
        		        HttpHeadRequest.HeadParams headerFieldsRemote = HttpHeadRequest.getHttpHead(uri());
        		        
        		        // If the remote ETag matches ignoring case, the request resumes with
        		        // mRange "bytes=400-". A different or absent remote ETag leads to the else
        		        // branch.
        		        if(localHeaderETag.equalsIgnoreCase(headerFieldsRemote.eTag)) {
        		            /* resume partial download */
                            mRange = "bytes=" + localFileLength + "-";
                        }
        		        else {
        		            /* remove the old file because is not the same*/
                            currentDownloadedFile.delete();
        		            // Returns without calling super.runRequest, so no GET is sent on this
        		            // run; the header file is left in place.
        		            return false;
                        }
        		    }
        		}
        	}
    	}
        		
		// The base request runs with mRange as set above, and onSendHeaders reads it.
		return super.runRequest();
	}
    
    /**
     * True only when the saved Content-Encoding equals "gzip" ignoring case; an absent header
     * gives false.
     */
    private boolean isContentEncodingGZip(Map<String,List<String>> headerFieldsLocal) {
        String localHeaderContentEncoding = getHeaderFieldString(headerFieldsLocal,"Content-Encoding");
        if(localHeaderContentEncoding != null)
            return localHeaderContentEncoding.equalsIgnoreCase("gzip") ;
        else 
            return false;
    }
    
	/**
	 * Returns the first value of the header, or null when the map is null, the key is absent or
	 * its list is empty. The lookup is an exact HashMap key match, so the name's case must match
	 * the stored key.
	 */
	private String getHeaderFieldString(Map<String, List<String>> headerFields, String field) {
		String eTag = null;

        if(headerFields != null){
            List<String> eTagLocal = headerFields.get(field);
            if(eTagLocal != null && eTagLocal.size() > 0)
                eTag = eTagLocal.get(0);
        }
        return eTag;
    }

	@Override
	protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {

	    // Gzip is always offered; a gzip response is detected in onRead and written to the ".gzip"
	    // sibling.
	    conn.setRequestProperty("Accept-Encoding", "gzip");
	    
		/*range header is sent to try to resume a partial download*/
		if(mRange == null) {
			// Range and the validators are exclusive: a resumed request sends only Range, so a
			// matching If-None-Match cannot turn it into a 304.
			if (mSendValidationHeader) {
				sendValidationHeaders(conn);
			}
		}
		else {
			conn.setRequestProperty("Range", mRange);
		}

		if(mAuthRequired){
			// The token is fetched for each request, using the mPid field inherited from
			// HttpRequest.
			String token = Sync.getToken(Model.CONTEXT, this.mPid);
			conn.setRequestProperty("Authorization", token);
		}

		return super.onSendHeaders(conn);
	}

	/**
	 * Adds If-Modified-Since only when the destination file exists, and If-None-Match only when a
	 * saved ETag exists.
	 */
	protected void sendValidationHeaders(HttpURLConnection conn) {
		
		Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();
		/* check if the local file exists */
		if(mDestination.exists()) {
			
			String lastModified;
			if (headerFieldsLocal != null) {
				lastModified = getHeaderFieldString(headerFieldsLocal, "Last-Modified");
			}
			else {
				// With no saved headers, the file's own modification time, formatted as a GMT date
				// string, stands in for Last-Modified.
				lastModified = new Date(mDestination.lastModified()).toGMTString();
			}
			conn.setRequestProperty("If-Modified-Since", lastModified);
		}
		// getHeaderFieldString accepts a null map, so having no header file simply omits
		// If-None-Match.
		String localETag = getHeaderFieldString(headerFieldsLocal,"ETag");
		if(localETag != null) {
			conn.setRequestProperty("If-None-Match", localETag);
		}
	}
	
    @Override
    protected boolean onResponseCode(int response_code, HttpURLConnection conn) throws IOException {
        // Passes the response code straight to HttpRequest with no extra handling.
        return super.onResponseCode(response_code, conn);
    }

    @Override
    public void onRead(HttpURLConnection conn) throws IOException {
        // The body is written only when the base class reports no error response.
        String errorResponse = errorResponse();
        if(TextUtils.isEmpty(errorResponse)) {

            InputStream input = null;
            FileOutputStream output = null;

            try {

                input = conn.getInputStream();
                // For a 206 this is the length of the remaining part; it is passed to
                // StreamFromStream together with the bytes already on disk.
                final int contentLength = conn.getContentLength();
                String headerContentEncoding = conn.getHeaderField("Content-Encoding");
                String headerContentMD5 = conn.getHeaderField("Content-MD5");
                String headerETag = conn.getHeaderField("ETag");

				// A 206 Partial Content means the server honoured the Range header sent in
				// onSendHeaders.
				boolean isResuming = conn.getResponseCode() == 206;

				// A partial body is appended only if the server's ETag equals the saved one
				// ignoring case; otherwise the method returns, and the finally block still closes
				// the input.
				if (isResuming) {
					if(headerETag == null)
						return;

					String localETag = null;
					Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();

					/* check if the localETag match the Etag from remote */
					if(headerFieldsLocal != null)
						localETag = getHeaderFieldString(headerFieldsLocal,"ETag");

					if(localETag == null || !localETag.equalsIgnoreCase(headerETag))
						return;
				}

                // Headers of a full response are saved before the body is written; a resumed
                // download keeps the saved ones. An interrupted download therefore leaves a
                // Content-Length larger than the file, which is what runRequest needs to resume.
                Map<String, List<String>> headerFieldsRemote = conn.getHeaderFields();
                // Headers are written before any body bytes, so the saved Content-Length describes
                // the whole file even if the copy stops early.
                if (!isResuming)
                    saveHeadersToFile(headerFieldsRemote);
                
                File fileOutputStreamDestination = mDestination;
                
                // The live response header decides the target file; runRequest makes the same
                // decision from the saved copy.
                boolean isGzip = "gzip".equalsIgnoreCase(headerContentEncoding);
                if(isGzip)
                    fileOutputStreamDestination = new File(mDestination.getAbsolutePath() + ".gzip"); 
                
                if (!fileOutputStreamDestination.exists()) {
                    fileOutputStreamDestination.createNewFile();
                }
                
                // Example: resuming with 400 bytes on disk starts the count at 400 and opens the
                // file for append; a full download starts at 0 and truncates the file.
                long contentDownloaded = isResuming ? fileOutputStreamDestination.length() : 0;

                output = new FileOutputStream(fileOutputStreamDestination, isResuming);
                // Receives mDestination as the final file even for gzip; the compressed sibling is
                // passed separately through setGzipDownload.
                mStreamFromStream = new StreamFromStream(output, input, mFirstFileDownloadingListener, 
                        contentDownloaded, contentLength, mDestination);

                if(isGzip)
                    mStreamFromStream.setGzipDownload(fileOutputStreamDestination);
                
                mStreamFromStream.setContentMD5(headerContentMD5);
                mStreamFromStream.start();

            } finally {
                // Both streams are closed whatever the outcome, and errors from close are ignored.
                if (output != null)
                    try {
                        output.close();
                    } catch (IOException e) { }
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException e) { }
            }
        }
    }

    private void saveHeadersToFile(Map<String, List<String>> headerFields) {
        
        // Copies into a plain HashMap so that the object written is the type loadHeadersFromFile
        // casts back to.
        Map<String, List<String>> headerFieldsSerializeable = new HashMap<String, List<String>>();
        headerFieldsSerializeable.putAll(headerFields);
        
        FileOutputStream fos = null;
        try {
            // Overwrites any earlier header file; if it cannot be opened, the error is printed and
            // nothing is saved.
            fos = new FileOutputStream(mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(fos);
            out.writeObject(headerFieldsSerializeable);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) { }
            try {
                fos.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Returns a new HashMap copy of the saved headers, or null when the file is absent, cannot be
     * opened, or fails to deserialize.
     */
    private Map<String, List<String>> loadHeadersFromFile() {
        HashMap<String,List<String>> stringListMapTemp = null;
        String fileHeaderPath = mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX;
        
        if(new File(fileHeaderPath).exists()){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileHeaderPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(fis);
                // Unchecked cast; it succeeds for files written by saveHeadersToFile, which always
                // writes a HashMap.
                stringListMapTemp = (HashMap<String,List<String>>) in.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (IOException e) { }
            }
        }
        
        Map<String, List<String>> map = null;
        if(stringListMapTemp != null) {
            map = new HashMap<String, List<String>>();
            map.putAll(stringListMapTemp);
        }
        return map;
    }

    /**
     * Removes a downloaded file and the respective header file, if they exists
     * @param absoluteFilePath
     */
    public static void deleteFileAndHeader(String absoluteFilePath) {
        // File.delete returns false for a missing file, and both results are ignored, so either
        // file may be absent.
        new File(absoluteFilePath).delete();
        new File(absoluteFilePath + HEADER_FILE_SUFFIX).delete();
    }

    
    /*
     * (non-Javadoc)
     * @see com.selbero.azimov.services.HttpRequest#onFinish(boolean)
     */
    @Override
    protected void onFinish(boolean success) {
    	// The finish listener is optional; with none set, completion is silent.
    	if(mOnFinishListener != null){
    		mOnFinishListener.onFinish(success);
    	}
    }
    
    /*
     * (non-Javadoc)
     * @see com.selbero.azimov.services.HttpRequest#onReceiveHeaders(java.net.HttpURLConnection)
     */
    @Override
    protected boolean onReceiveHeaders(HttpURLConnection conn)
            throws IOException {
        // Substring match: a required "pdf" accepts "application/pdf". A missing Content-Type
        // fails with the error message set.
        if(!TextUtils.isEmpty(mContentType)) {
            String contentType = conn.getHeaderField("Content-Type");
            if(contentType == null || !contentType.contains(mContentType)) {
                setErrorMessage("incompatible file content");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Gives the task already scheduled for that URL only if it is a FileDownloader, else null.
     * Callers can then attach a listener with addFileDownloadingListener.
     */
    public static FileDownloader getFileDownloaderTask(String downloadUrl) {
        FileDownloader fileDownloader = null;
        Task taskRunning = HttpQueue.getInstance().getTaskScheduled(downloadUrl);
        if (taskRunning != null && taskRunning instanceof FileDownloader) {
            fileDownloader = (FileDownloader) taskRunning;
        }
        return fileDownloader;
    }
}
