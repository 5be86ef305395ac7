/*
 * Streams a remote update package or software image into a local file on its own thread, resuming
 * from a byte offset. A caller gets an instance from GetInstance, supplies the web service,
 * context and listener list, then calls Download, which stores the request and starts run(). run()
 * reads 1 MiB blocks, appends and syncs each one to the file, advances m_lOffset, and reports
 * progress, completion or failure to each listener in m_aryDownloadStatus. When a read times out,
 * the remote stream is reopened at the current offset. StopDownload, called from another thread,
 * clears m_blRun and closes the stream to end the transfer.
 */
package com.melrolia.OTAUpdate.Remote;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrolia.OTAUpdate.IDownloadStatus;
import com.melrolia.OTAUpdate.MediaStorage;
import com.melrolia.OTAUpdate.OTAUtils;
import com.melrolia.OTAUpdate.R;
import com.melrolia.OTAUpdate.Services.FileHandlerWebService;
import com.melrolia.OTAUpdate.WebService.ResponseFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;



/**
 * Holds one download request; Download may be called only once per instance, because
 * Thread.start() throws IllegalThreadStateException on a second call.
 */
public  class DownloadThread extends Thread {
    protected  Context m_context = null;

	private FileHandlerWebService m_serviceFileHandler;
	/**
	 * Volatile because StopDownload writes it from another thread while run() polls it between
	 * blocks and in the reconnect loops.
	 */
	protected volatile boolean m_blRun;
	protected boolean m_blLoseConnection;
    protected InputStream m_objStreamInput = null;
	private String m_strID;
	/**
	 * Byte position of the next byte to fetch; it is both the resume point sent to the server and
	 * the running count of bytes stored.
	 */
	protected long m_lOffset;
	protected String m_strFileName;
	private boolean m_blIsDelta;
	
	/**
	 * Replaced wholesale by SetStatusInterface, which keeps the caller's list reference rather
	 * than a copy.
	 */
	protected List<IDownloadStatus> m_aryDownloadStatus = new ArrayList<IDownloadStatus>();
	
	/**
	 * Protected, so code outside the package and its subclasses obtains instances only through
	 * GetInstance.
	 */
	protected DownloadThread(){
		
	}
	
	/**
	 * Picks a subclass by exact, case-sensitive match on the server type; any other value gives
	 * the default subclass, and a null argument throws NullPointerException.
	 */
	public static DownloadThread GetInstance(String strServerType){
		if(strServerType.equals("huawei")){
			return new DownloadThread_Huawei();
		}else if(strServerType.equals("lenovo")){
			return new DownloadThread_Lenovo();
		}else{
			return new DownloadThread_Default();
		}
		
	}
	
	/**
	 * Must run before Download, since run() uses m_serviceFileHandler for every request and
	 * reconnect.
	 */
	public void SetWebService(String strURL, String strSession) {
		m_serviceFileHandler = new FileHandlerWebService(strURL);
		m_serviceFileHandler.SetCookieContainer(strSession);
	}

	/**
	 * SetWebService, SetContext and SetStatusInterface must be called first; this resets the run
	 * and connection flags and then starts run() on the new thread.
	 */
	public void Download(boolean blIsDelta, String strID, long lStartPosition, String strFileName) {
        m_blIsDelta = blIsDelta;
		m_strID = strID;
		m_lOffset = lStartPosition;
		m_strFileName = strFileName;
		m_blRun = true;
		m_blLoseConnection = false;
        this.start();
	}

    public void destroy(){
        // Thread.destroy() is gone from the JDK; on Android it only threw this
        throw new UnsupportedOperationException();
    }

    public void SetContext(Context context) {
        m_context = context;
    }

	/**
	 * Every listener is immediately set to a progress of 100 before any transfer starts.
	 */
	public void SetStatusInterface(List<IDownloadStatus> aryStatus){
		m_aryDownloadStatus = aryStatus;
		Log.d("OTAUpdate", "[DownloadThread] in SetStatusInterface(). arySize = "+ m_aryDownloadStatus.size());
		for(int i = 0; i < m_aryDownloadStatus.size(); i++){
			m_aryDownloadStatus.get(i).SetProgress(100);
		}
	}

    @Override
	public void run() {
        FileOutputStream fDownload = null;
		try {
            sleep(100);
            File objDownload = new File(m_strFileName);
            // Appends when resuming from a nonzero offset and truncates the file when starting at
            // 0, so the file length stays equal to m_lOffset.
            fDownload = new FileOutputStream(objDownload, m_lOffset != 0);
            int iCount = 0;
            ResponseFile objRemoteFile = null;
            // Delta requests fetch an update package and others a full software image, both
            // starting at m_lOffset.
            if (m_blIsDelta) {
                objRemoteFile = m_serviceFileHandler.GetUpdatePackage(m_strID, m_lOffset);
            } else {
                objRemoteFile = m_serviceFileHandler.GetSoftwareImage(m_strID, m_lOffset);
            }
            // A null response or a response without a stream skips the transfer and reports
            // remote_file_fail.
            if (objRemoteFile != null && objRemoteFile.GetFileStream() != null) {
				// set buffer size
                final int ciBufferSize = 1048576;
                // One buffer is allocated and reused for every read; read() may fill only part of
                // it, so iCount bytes are used.
                byte[] bBlock = new byte[ciBufferSize];
                m_objStreamInput = objRemoteFile.GetFileStream();
                boolean blGoAgain = true;
                // Retries the first read after a timeout; exceptions thrown inside the timeout
                // handler, such as from a reconnect request or sleep, skip the sibling catch and
                // reach the outer generic handler.
                while(blGoAgain){
                    blGoAgain = false;
                    try {
                        iCount = m_objStreamInput.read(bBlock);
                    } catch (SocketTimeoutException e) {
                        Log.i("OTAUpdate", "[DownloadThread] streamInput.read(bBlock) SocketTimeoutException -"+ e.getMessage() + ", m_blRun -" + m_blRun);
                        blGoAgain = true;
                        // reconnect at the current offset until the stream is available or the download is stopped
                        while(m_blRun) {
                            if (m_blIsDelta) {
                                objRemoteFile = m_serviceFileHandler.GetUpdatePackage(m_strID, m_lOffset);
                            } else {
                                objRemoteFile = m_serviceFileHandler.GetSoftwareImage(m_strID, m_lOffset);
                            }
                            if (objRemoteFile != null && objRemoteFile.GetFileStream() != null) {
                                m_objStreamInput = objRemoteFile.GetFileStream();
                                Log.i("OTAUpdate", "[DownloadThread] re-connect network");
                                break;
                            }
                            Log.i("OTAUpdate", "[DownloadThread] waiting network stable...");
                            sleep(1000);
                        }
                    } catch (Exception e) {
                        Log.i("OTAUpdate", "[DownloadThread] streamInput.read(bBlock) Exception -" + e.getMessage());
                        // Set true only when a read fails while running. Storage errors set it
                        // false, so LoseConnection() tells network loss apart from file problems.
                        m_blLoseConnection = m_blRun;
                        if(fDownload != null) {
                            fDownload.close();
                        }
                        String error = e.getMessage();
                        // Only an ETIMEDOUT message goes to the listeners. Other read errors are
                        // announced by broadcast instead. A stop (StopDownload closes the stream)
                        // announces neither.
                        if (m_blRun && error.indexOf("ETIMEDOUT")!=-1) {
                            for(int i = 0; i < m_aryDownloadStatus.size(); i++){
                                m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_unable_to_connect_short);
                            }
                        } else if (m_blRun) {
                            final Intent intentStartActivity = new Intent("ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE");
                            m_context.sendBroadcast(intentStartActivity);
                        }

                        e.printStackTrace();
                        MediaStorage.ScanFile(m_context, m_strFileName);
                        return;
                    }
                }

				// initial progress
				for(int i = 0; i < m_aryDownloadStatus.size(); i++){
					// Reports the resumed starting position before the first write; integer
					// division means an offset smaller than one scale unit shows as 0.
					m_aryDownloadStatus.get(i).UpdateProgress((int)(m_lOffset / OTAUtils.m_lProgressScale));
				}

                // marked the downloading time begin
                long lStartTime=0;
                int iCurrentProgress = 0;
                int iLastProgress = 0;

				// A read of -1 ends the loop at end of stream; a cleared m_blRun ends it between
				// blocks.
				while (iCount >=0 && m_blRun) {


                    // Checked before each write so that a file deleted during the transfer is
                    // reported as file_removed instead of being written through a stale
                    // descriptor.
                    if( !objDownload.exists() ) {
						for(int i = 0; i < m_aryDownloadStatus.size(); i++){
							m_aryDownloadStatus.get(i).DownloadFail(R.string.file_removed);
						}


                        MediaStorage.ScanFile(m_context, m_strFileName);
                        return;
                    }
                    try {
                        fDownload.write(bBlock, 0, iCount);

                        fDownload.flush();
                        // Syncing after every block ensures each byte counted into m_lOffset has
                        // reached storage before the count advances.
                        fDownload.getFD().sync();
                    } catch (IOException e) {
                        Log.i("OTAUpdate", "[DownloadThread] IOException");
                        m_blLoseConnection = false;
                        if(fDownload != null){
                            fDownload.close();
                        }
						for(int i = 0; i < m_aryDownloadStatus.size(); i++){
							m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_remove_sd_card);
						}
                        e.printStackTrace();
                        MediaStorage.ScanFile(m_context, m_strFileName);
                        return;
                    }

                    // Advanced only after the write and sync succeed, so a reconnect requests data
                    // from the first byte not yet stored.
                    m_lOffset += iCount;

                    iCurrentProgress = (int)(m_lOffset / OTAUtils.m_lProgressScale);
                    if( iLastProgress != iCurrentProgress ) {
                        // lStartTime starts at 0, so the first change always passes; after that,
                        // changes within 1000 ms of the last report are dropped unless m_lOffset
                        // equals the remote total length. For example, reports at t=0 and t=400 ms
                        // send only the first one.
                        if( (System.currentTimeMillis() - lStartTime) > 1000 || m_lOffset == objRemoteFile.GetTotalLength()) {
                            for (int i = 0; i < m_aryDownloadStatus.size(); i++) {
                                m_aryDownloadStatus.get(i).UpdateProgress(iCurrentProgress);
                            }
                            lStartTime = System.currentTimeMillis(); //update
                        }
                        // Updated even when the report was dropped, so a skipped value is not sent
                        // later unless progress changes again.
                        iLastProgress = iCurrentProgress;
                    }


                    blGoAgain = true;
                    // Fetches the next block with the same timeout-and-reconnect handling as the
                    // first read; the new block is written on the next pass of the outer loop.
                    while(blGoAgain){
                        blGoAgain = false;
                        try {
                            iCount = m_objStreamInput.read(bBlock);
                        } catch (SocketTimeoutException e) {
                            Log.i("OTAUpdate", "[DownloadThread] streamInput.read(bBlock) SocketTimeoutException -"+ e.getMessage() + ", m_blRun -" + m_blRun);
                            blGoAgain = true;
                            while(m_blRun) {
                                if (m_blIsDelta) {
                                    objRemoteFile = m_serviceFileHandler.GetUpdatePackage(m_strID, m_lOffset);
                                } else {
                                    objRemoteFile = m_serviceFileHandler.GetSoftwareImage(m_strID, m_lOffset);
                                }
                                if (objRemoteFile != null && objRemoteFile.GetFileStream() != null) {
                                    m_objStreamInput = objRemoteFile.GetFileStream();
                                    Log.i("OTAUpdate", "[DownloadThread] re-connect network");
                                    break;
                                }
                                Log.i("OTAUpdate", "[DownloadThread] waiting network stable...");
                                sleep(1000);
                            }
                        } catch (Exception e) {
                            Log.i("OTAUpdate", "[DownloadThread] streamInput.read(bBlock) Exception -" + e.getMessage());
                            // As in the first read path, this records a lost connection only when
                            // the failure was not caused by a stop.
                            m_blLoseConnection = m_blRun;
                            if(fDownload != null) {
                                fDownload.close();
                            }
                            String error = e.getMessage();
                            if (m_blRun && error.indexOf("ETIMEDOUT")!=-1) {
                                for(int i = 0; i < m_aryDownloadStatus.size(); i++){
                                    m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_unable_to_connect_short);
                                }
                            } else if (m_blRun) {
                                final Intent intentStartActivity = new Intent("ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE");
                                m_context.sendBroadcast(intentStartActivity);
                            }
                            e.printStackTrace();
                            MediaStorage.ScanFile(m_context, m_strFileName);
                            return;
                        }
                    }
				}

                // Reached after end of stream or a stop; only the end-of-stream case, with m_blRun
                // still set, reports completion.
                if (m_blRun) {
					for(int i = 0; i < m_aryDownloadStatus.size(); i++){
						m_aryDownloadStatus.get(i).DownloadComplete();
					}
                }
            } else {
				for(int i = 0; i < m_aryDownloadStatus.size(); i++){
					m_aryDownloadStatus.get(i).DownloadFail(R.string.remote_file_fail);
				}
                MediaStorage.ScanFile(m_context, m_strFileName);
                return;
            }
        } catch (FileNotFoundException e) {
            Log.i("OTAUpdate", "[DownloadThread] FileNotFoundException");
            // Raised when the FileOutputStream cannot open the target path, so it is reported as a
            // storage problem rather than a lost connection.
            m_blLoseConnection = false;
			for(int i = 0; i < m_aryDownloadStatus.size(); i++){
				m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_remove_sd_card);
			}
            e.printStackTrace();

            MediaStorage.ScanFile(m_context, m_strFileName);
            return;
        } catch (Exception e) {
            Log.i("OTAUpdate", "[DownloadThread] Exception -" + e.getMessage());
            // Catches failures from the initial request, reconnect requests, and an interrupted
            // sleep, all reported as remote_file_fail.
            m_blLoseConnection = false;
			for(int i = 0; i < m_aryDownloadStatus.size(); i++){
				m_aryDownloadStatus.get(i).DownloadFail(R.string.remote_file_fail);
			}
            e.printStackTrace();

            MediaStorage.ScanFile(m_context, m_strFileName);
            return;
        }
		finally {
            // Runs after every return above, so the output file is closed and scanned on each
            // path, including the early failure exits.
            Log.i("OTAUpdate", "[DownloadThread] DownloadThread close!!");
            if(fDownload != null){
                try {
                    fDownload.close();
                    MediaStorage.ScanFile(m_context, m_strFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
	}
	
	/**
	 * Closing the stream wakes a read blocked in run(). m_blRun is cleared first so the reconnect
	 * loops stop and the read error the close causes is not reported as a failure.
	 */
	public synchronized void StopDownload(){
        m_blRun = false;
        if(m_objStreamInput != null) {
            try {
                m_objStreamInput.close();
            } catch (Exception e) {
            }
        }
    }
	
	/**
	 * True only after a read failed while the download was still running; Download and
	 * ResetLoseConnection clear it.
	 */
	public boolean LoseConnection() {
		return m_blLoseConnection;
	}
	
	public void ResetLoseConnection() {
		m_blLoseConnection = false;
	}
}
