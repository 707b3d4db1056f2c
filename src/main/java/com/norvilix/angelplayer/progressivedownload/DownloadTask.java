/*
 * Downloads a DownloadableItem over HTTP into a file on local storage as an AsyncTask, resuming
 * from the current file length with a Range request, or fetching only a leading preview span when
 * built for preview. onPreExecute resets the shared state, doInBackground broadcasts a start
 * intent and runs downloadContent, which returns a numeric status code, and onPostExecute maps
 * that code onto one DownloadCallback method. Progress goes out through publishProgress, and
 * onProgressUpdate forwards only rising percentages. The connection and both streams are fields,
 * so the finally block can close them after any return path.
 */
package com.norvilix.angelplayer.progressivedownload;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * The Integer result is a status code: 0 complete, 3 file already whole, 4 preview already
 * present, 5 not enough storage, 2999 no network, 3001 to 3008 caught exceptions; the progress
 * Integer is a percentage.
 */
public class DownloadTask extends AsyncTask<DownloadableItem, Integer, Integer> {
    DownloadableItem mDownloadableItem;
    /**
     * Set to the same value downloadContent returns; when the read loop ends normally or by cancel
     * it is still 0 from onPreExecute.
     */
    int mErrorCode;
    
    /**
     * Byte count after which onDownloadIntialBuffered fires; raised to 4% of the full length when
     * that is larger, e.g. 200 MiB content gives an 8 MiB threshold.
     */
    private long    BUFFER_SIZE         = 1024 * 1024 * 4;  // 4 Mbyte
    /**
     * A reported full length below this sets bLocalPlay; an unknown length of -1 is also below it.
     */
    private long    LOCALPLAY_SIZE      = 1024 * 1024 * 10; // 10 MByte
    
    /**
     * Milliseconds, applied to connect and read on the main connection.
     */
    private final int     TIME_OUT            = 10000;
    /**
     * Last percentage forwarded to the callback; starting at -1 lets a first value of 0 through.
     */
    int nOldPercent;

    ProgressPopup m_Progres;
    WeakReference<Context> m_Context;
    DownloadCallback m_DownloadCallback;
    
    
    /**
     * Read from a separate probe connection; -1 when the server reports no length.
     */
    long SizeOfFullLength = 0; //다운로드 컨텐츠의 전체 크기
    long SizeOFPreview = 0;
    
    int     mDuration = 0;
    
    
    /**
     * True once the initial-buffer callback has been sent; a caller presetting it through the
     * constructor also suppresses onDownloadStart on the resume paths.
     */
    boolean mSendInitBuffer = false;
    
    boolean bLocalPlay = false; // true when the content is smaller than LOCALPLAY_SIZE
    
    
    boolean mbIsPreview;
    
    /**
     * Kept as fields so the finally block, including the background closer, can reach them.
     */
    HttpURLConnection urlConnection = null;
    RandomAccessFile output = null;
    InputStream inputStream = null;
	
	/**
	 * Leaves mSendInitBuffer false, so start and initial-buffer callbacks are both sent.
	 */
	public DownloadTask(Context context, DownloadCallback downloadCallback, boolean bIsPreview, int duration) {
		// A weak reference so the task does not keep the context alive; each use checks for null
		// or hands it to MyLog as is.
		m_Context =  new WeakReference<Context>(context);
		
		m_DownloadCallback = downloadCallback;

		mbIsPreview = bIsPreview;
		
		mDuration = duration;

	}
	public DownloadTask(Context context, DownloadCallback downloadCallback, boolean bIsPreview, int duration, boolean sendBuffer) {
		m_Context =  new WeakReference<Context>(context);
		
		m_DownloadCallback = downloadCallback;

		mbIsPreview = bIsPreview;
		
		mDuration = duration;
		
		mSendInitBuffer = sendBuffer;

	}
	
	@Override 
    protected void onPreExecute() { 
        super.onPreExecute(); 
        // Runs on the UI thread before doInBackground, so each execution starts from code 0 and
        // percent -1.
        mErrorCode = 0;
        nOldPercent = -1;
        MyLog.e(m_Context.get(), "onPreExecute  ");
	}
	

    @Override
    protected Integer doInBackground(DownloadableItem... param) {
    	// Only the first item passed to execute is used.
    	mDownloadableItem = param[0];
    	Context context = m_Context.get();
    	if(context != null){
	    	Intent intent = new Intent("com.norvilix.angelplayer.INTENT_ACTION_DOWNLOADLISTENER");
			intent.putExtra("com.norvilix.angelplayer.INTENT_KEY_DOWNLOADURL", mDownloadableItem.m_strDownloadUrl);
			intent.putExtra("com.norvilix.angelplayer.INTENT_KEY_RESULTCODE", 1); // download started
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
			MyLog.e(context, "doInBackground  ");
    	}
        return downloadContent(mDownloadableItem);
        
    }
    
    /**
     * False for a null context or when no active network is connected.
     */
    public boolean checkNetworkState(Context mCtx){
		if(mCtx == null)
			return false;
		ConnectivityManager connManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
		if(mNetwork != null && mNetwork.isConnected())
			return true;
		else
			return false;
    }
	
	/**
	 * Returns a status code and stores it in mErrorCode; early returns skip the transfer, while
	 * the normal path probes the size, requests the missing range and appends to the file.
	 */
	private int downloadContent(DownloadableItem target) {
		MyLog.e(m_Context.get(), "downloadContent");

		if(!checkNetworkState(m_Context.get())){
			// Checked before any connection is opened.
			mErrorCode = 2999; // network disconnected
			return 2999;
		}
        
        try {
        	
            URL url;
            try {
                url = new URL(target.m_strDownloadUrl);
                MyLog.e(m_Context.get(), "Download Url / "+target.m_strDownloadUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mErrorCode = 3001;
                return 3001;
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIME_OUT);  
            
            urlConnection.setReadTimeout(TIME_OUT);
            urlConnection.setRequestProperty("Connection","close");
            
            // A process-wide system property, so it affects every HttpURLConnection in the
            // process, not just this one.
            System.setProperty("http.keepAlive","false");

            File file = new File(target.m_strSaveDirectory);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            
            String fileName = "";
            // Derives the file name from the URL when the item gives none.
            if(target.m_strFileName == null || target.m_strFileName.equals("") ) {
            	fileName = FileIOUtil.getFileName(target.m_strDownloadUrl);

            }else {
            	fileName = target.m_strFileName;
            }
            	
            File f = new File(file, fileName);
            // A failure to create is only logged; the RandomAccessFile opened in "rw" mode below
            // creates the file if it is still missing.
            if (!f.exists()) {
            	f.delete();
                
        		try {
        			f.createNewFile();
        		} catch (Exception e) {
        			MyLog.e(m_Context.get(), " createNewFile Exception / "+e.getMessage());
        		}
            }
            
            
            output = new WeakReference<RandomAccessFile>(new RandomAccessFile(f.getAbsolutePath(), "rw")).get();
            // Bytes already on disk, used as the resume offset.
            long downloadedFileSize = output.length();
            
            if(mbIsPreview) {
                // A second connection used only to read the content length; it is disconnected
                // before the real request.
                HttpURLConnection urlConnection2 = (HttpURLConnection) url.openConnection();
                SizeOfFullLength = urlConnection2.getContentLength();
                urlConnection2.disconnect();
                
                if(SizeOfFullLength < LOCALPLAY_SIZE) {
                	bLocalPlay = true;
                		
                }
                
                // Preview span in bytes, computed from the full length and the item duration.
                long previewDownloadSize = PreviewPolicy.getPreviewDownloadBytes( SizeOfFullLength, mDuration);
                
                MyLog.e(m_Context.get(),"getPreviewDownloadBytes / "+previewDownloadSize);
                
                // When the local file already covers the preview size, no request is made and the
                // preview size is kept for onPostExecute. An unknown full length (-1) never counts
                // as covered.
                if(f.exists()) {
                	if (SizeOfFullLength >= 0 && downloadedFileSize >= previewDownloadSize  ) {
                		SizeOFPreview = previewDownloadSize;
                		mErrorCode = 4; // preview already downloaded
                		return 4;
                    }else {
                    	if(downloadedFileSize == 0) {
                    		MyLog.e(m_Context.get(), "item.m_strDownloadUrl Start Download");
                    	}else {
                    		MyLog.e(m_Context.get(), "item.m_strDownloadUrl Resume Download");
                    	}
                        
                        if(!mSendInitBuffer) {
                        	m_DownloadCallback.onDownloadStart(mDownloadableItem, SizeOfFullLength, bLocalPlay);
                        }
                    }
                }
                
                // Asks only for the bytes still missing; the end is inclusive. For example, 1000
                // bytes on disk and a preview size of 5000 give "bytes=1000-4999".
                urlConnection.setRequestProperty("Range", String.format("bytes=%s-%s", downloadedFileSize, previewDownloadSize - 1));
            }else {
	            if(f.exists()) {
	            	
	                // Same length probe as the preview path, here compared against the whole file.
	                HttpURLConnection urlConnection2 = (HttpURLConnection) url.openConnection();
	                SizeOfFullLength = urlConnection2.getContentLength();
	                urlConnection2.disconnect();
	                
	                if(SizeOfFullLength < LOCALPLAY_SIZE) {
	                	bLocalPlay = true;
	                		
	                }
	                
	                // A local file at least as long as the reported full length counts as already
	                // downloaded; an unknown length (-1) never does.
	                if (SizeOfFullLength >= 0 && downloadedFileSize >= SizeOfFullLength ) {
	                    mErrorCode = 3; // file already downloaded
	                    return 3;
	                }else {
	                	if(downloadedFileSize == 0) {
	                		MyLog.e(m_Context.get(), "item.m_strDownloadUrl Start Download");
	                	}else {
	                		MyLog.e(m_Context.get(), "item.m_strDownloadUrl Resume Download");
	                	}
	                    if(!mSendInitBuffer) {
	                    	m_DownloadCallback.onDownloadStart(mDownloadableItem, SizeOfFullLength, bLocalPlay);
	                    }
	                }
	                // Here the end is the full length itself, e.g. 1000 of 5000 bytes on disk
	                // gives "bytes=1000-5000"; HTTP range rules clip a last-byte position past the
	                // end, so this runs to the last byte.
	                urlConnection.setRequestProperty("Range", String.format("bytes=%s-%s", downloadedFileSize, SizeOfFullLength));
	            }else {
	            	// Start is reported with SizeOfFullLength still 0 and bLocalPlay false, since
	            	// no probe ran.
	            	m_DownloadCallback.onDownloadStart(mDownloadableItem, SizeOfFullLength, bLocalPlay);
	            }
            }
            
            urlConnection.connect();
            
            // Uses this response's length, which for a partial response is only the remaining
            // range, not the whole file.
            if(!FileIOUtil.isAvailableUseSDcard( urlConnection.getContentLength())) {
                urlConnection.disconnect();
                mErrorCode = 5; // not enough storage
                return 5;
        		
        	}


            // A server that ignores the Range answers 200 with the whole body, so the file starts
            // again from its first byte.
            if(downloadedFileSize > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                downloadedFileSize = 0;
                output.setLength(0);
            }

            // Appends at the resume offset, or at 0 after the reset above.
            output.seek(downloadedFileSize);
            inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[4096];
            
            int bufferLength = 0; // bufferLength 는 읽은 바이트를 반환
            long lBufferTemp = (long)(SizeOfFullLength * 0.04);
            
            MyLog.e(m_Context.get(), "SizeOfFullLength / "+SizeOfFullLength+" / "+lBufferTemp);
           
            if(BUFFER_SIZE < lBufferTemp )
            	BUFFER_SIZE = lBufferTemp;        
            
            // read returns -1 at end of stream, ending the loop.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                
                // Checked before the write, against total bytes on disk including those from
                // earlier runs.
                if(!mSendInitBuffer && (downloadedFileSize >= BUFFER_SIZE)) {
                	m_DownloadCallback.onDownloadIntialBuffered(mDownloadableItem, SizeOfFullLength);
                    mSendInitBuffer = true;
                }
                output.write(buffer, 0, bufferLength);
                
                downloadedFileSize += bufferLength;
                // Percentage is against the full length even in preview mode, e.g. 5 MB on disk of
                // 100 MB gives 5.
                setProgressPercent(SizeOfFullLength, downloadedFileSize);

                
                 // Cancellation is polled once per chunk; after a break AsyncTask calls
                 // onCancelled instead of onPostExecute.
                 if  ( isCancelled()) {
                	MyLog.e(m_Context.get(), "isCancelled()");
                    break;
                }
            }
            
            MyLog.e(m_Context.get(), "DownLoad Finish()");
        
        }catch (FileNotFoundException e1) {
	    	   // Each catch maps one exception type to its own code; these subclasses must precede
	    	   // IOException, which takes every other I/O failure as 3008.
	    	   e1.printStackTrace();
	    	   mErrorCode = 3002;
               return 3002;  
	    }catch (ProtocolException e) {
             e.printStackTrace();
             mErrorCode = 3003;
             return 3003;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mErrorCode = 3004;
            return 3004;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
           	mErrorCode = 3005;
            return 3005;
        } catch (SocketException e) {
	    	  e.printStackTrace();
	    	  mErrorCode = 3006;
	    	  return 3006;
	    } catch (ClientProtocolException e) {
            e.printStackTrace();
            mErrorCode = 3007;
            return 3007;
        } catch (IOException e) {
            e.printStackTrace();
            mErrorCode = 3008;
            return 3008;
        } finally {
            // On newer platforms the streams are closed off the current thread
            if(Build.VERSION.SDK_INT > 18) {
            	// The fields are read when the closer runs; on early returns before the stream
            	// opened they are null and skipped.
            	new AsyncTask<Void, Void, Void>() {

    				 @Override
    		          protected Void doInBackground(Void... params) {
    			          try {
    				            if (inputStream != null) inputStream.close();
    				            if (output != null) output.close();	
    			          } catch (IOException e) {
    			        	  e.printStackTrace();
    			          }
    		           
    			          if (urlConnection != null) urlConnection.disconnect();
    		           
    			          return null;
    		        }
    		    }.execute();
            }else {
            	try {
            		if (inputStream != null) inputStream.close();
	            	if (output != null) output.close();	
            	} catch (IOException e) { 
            		e.printStackTrace();
            	}
                
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
        
		// Reached only after the read loop ends, so the value is 0 here.
		return mErrorCode;
    }
    
    /**
     * Divides as doubles and truncates, e.g. 2,500,000 of 10,000,000 gives 25; an unknown length
     * of -1 yields a negative value that onProgressUpdate never forwards.
     */
    private void setProgressPercent(double dContentLenght, double dDownloadedLength){
    	int percentage = (int) ((dDownloadedLength/dContentLenght) * 100);
        
    	publishProgress(percentage);
    }
    
    @Override
    protected void onProgressUpdate(Integer... nPercent) {
        super.onProgressUpdate(nPercent);

        int nValue = nPercent[0];
        // Forwards only increases, so many chunks within one percent produce one callback.
        if(nOldPercent < nValue){
        	m_DownloadCallback.onDownloadPercent(mDownloadableItem, nValue);
        	nOldPercent = nValue;
        }
    }
    
	@Override
	protected void onCancelled() {
	super.onCancelled();
	
	Context context = m_Context.get();
	if(context != null && mDownloadableItem != null ) {
		Intent intent = new Intent("com.norvilix.angelplayer.INTENT_ACTION_DOWNLOADLISTENER");
		intent.putExtra("com.norvilix.angelplayer.INTENT_KEY_DOWNLOADURL", mDownloadableItem.m_strDownloadUrl);
		intent.putExtra("com.norvilix.angelplayer.INTENT_KEY_RESULTCODE", 2); // download cancelled
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	}

	@Override
	protected void onPostExecute(Integer result) {
		nOldPercent = -1;
		
		Context context = m_Context.get();	
		if(context != null){
     		// Preview downloads report only through the callback, not by broadcast.
     		if(!mbIsPreview){
	     		Intent intent = new Intent("com.norvilix.angelplayer.INTENT_ACTION_DOWNLOADLISTENER");
	     		intent.putExtra("com.norvilix.angelplayer.INTENT_KEY_DOWNLOADURL", mDownloadableItem.m_strDownloadUrl);
	     		intent.putExtra("com.norvilix.angelplayer.INTENT_KEY_RESULTCODE", result);
	     		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
     		}
     		
     		if(result == 0) { //download complete
     			// A download that finished before reaching BUFFER_SIZE still gets its
     			// initial-buffer callback before completion.
     			if(!mSendInitBuffer) {
                	m_DownloadCallback.onDownloadIntialBuffered(mDownloadableItem, SizeOfFullLength);
                }
     			m_DownloadCallback.onDownloadComplete(mDownloadableItem, mbIsPreview, SizeOfFullLength, bLocalPlay);
     			
     		}else if(result == 3) {
     			m_DownloadCallback.onDownloadAlreadyExist(mDownloadableItem, SizeOfFullLength, bLocalPlay);
     			
     		}else if (result == 4){
     			m_DownloadCallback.onDownloadPreviewFileExist(mDownloadableItem, SizeOfFullLength, SizeOFPreview);
     			
     		}else if (result == 3000 || result == 2999) {
     			m_DownloadCallback.onDownloadNetworkError(mDownloadableItem, result);
     			
     		}else if (result == 5) {
     			m_DownloadCallback.onDownloadNotEnoughMemory(mDownloadableItem);
     			
     		}else if( result == 3002) {
     			m_DownloadCallback.onDownloadNetworkError(mDownloadableItem, result);
     			
     		}else if(result == 2) {
     			m_DownloadCallback.onDownloadUserCancel(mDownloadableItem);
     			
     		}else {
     			m_DownloadCallback.onDownloadNetworkError(mDownloadableItem, result);
     		}
     		
		}

     	super.onPostExecute(result);
	}
    
	

	
}
