/*
 * Downloads one APK from a remote file web service on its own thread, resuming from a byte offset
 * into a per-resource file under /cache, and reports progress and outcome to a list of
 * IDownloadStatus listeners. Callers set the web service, context and listeners, then call
 * Download, which starts the thread. run registers the download with PackageHandler, then copies
 * blocks from the remote stream to disk. On a read timeout it reconnects at the current offset.
 * StopDownload, called from another thread, clears m_blRun so that listeners are no longer
 * notified, and closes the remote stream to unblock a pending read.
 */
package com.melrolia.OTAUpdate.Remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.OTAUpdate.IDownloadStatus;
import com.melrolia.OTAUpdate.MediaStorage;
import com.melrolia.OTAUpdate.OTAService;
import com.melrolia.OTAUpdate.OTAUtils;
import com.melrolia.OTAUpdate.PackageHandler;
import com.melrolia.OTAUpdate.R;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;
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
import java.util.Timer;
import java.util.TimerTask;

public class DownloadAPKThread extends Thread {
	public static final String iconFilename = "/cache/upgrade.icon";
	public static final String APKFilename = "/cache/upgrade.apk";
	
	protected String m_strFileName;
	/**
	 * Volatile because StopDownload writes it from another thread while run polls it in every loop
	 * and before every listener notification.
	 */
	protected volatile boolean m_blRun;
	/**
	 * Number of bytes already on disk. It is the resume point for each GetAPKFile request and
	 * grows by each block written.
	 */
	protected long m_lOffset;
	protected long m_totalsize;	

	private FileHandlerWebService m_serviceFileHandler;
	
	private String m_strID;
	private String m_srtAPKlabel;
	
	protected Context m_context = null;
	protected ResponseFile objRemoteFile;
	
	protected List<IDownloadStatus> m_aryDownloadStatus = new ArrayList<IDownloadStatus>();
	/**
	 * Set true when a stream read fails; set false when the failure came from the local file or
	 * the request.
	 */
	protected boolean m_blLoseConnection;
	String strorder = null;
	private int m_iID;
	boolean isNetworkMatch;
	
	/**
	 * Must be called before Download, because run uses m_serviceFileHandler as soon as the thread
	 * starts.
	 */
	public void SetWebService(String strURL, String strSession) {
		m_serviceFileHandler = new FileHandlerWebService(strURL);
		m_serviceFileHandler.SetCookieContainer(strSession);
	}
	
	/**
	 * Starts the thread, so SetWebService, SetContext and SetStatusInterface must be called first.
	 * A non-numeric strID throws NumberFormatException here, before start().
	 */
	public void Download(String strID, long lOffset, int order, String APKlabel, long totalsize) {
		m_strID = "id=" + strID;
		m_lOffset = lOffset;
		strorder = String.valueOf(order);
		m_blRun = true;
		m_blLoseConnection = false;
		
		m_srtAPKlabel = APKlabel;
		m_totalsize = totalsize;
		m_iID = Integer.valueOf(strID).intValue();
		start();
	}
	
	public void SetContext(Context context) {
		m_context = context;
	}

	/**
	 * Keeps the caller's list by reference rather than copying it, and marks every listener at
	 * 100% progress until run reports the real offset.
	 */
	public void SetStatusInterface(List<IDownloadStatus> aryStatus) {
		m_aryDownloadStatus = aryStatus;
		Log.d("OTAUpdate","[DownloadAPKThread] in SetStatusInterface(). arySize = "+m_aryDownloadStatus.size());
		//Initially mark progress as 100%.
		for(int i=0; i<m_aryDownloadStatus.size(); i++){
			m_aryDownloadStatus.get(i).SetProgress(100);	
		}
	}
	
	@Override
	public void run() {

		FileOutputStream fDownload = null;

		try {

			Log.d("OTAUpdate","Start downloadAPK");

			int i;
			String[] temp;
			String[] temp1;
			// Builds a per-resource file name: "/cache/upgrade.apk" splits into "/cache/" and
			// ".apk", and "id=42" gives "42", so the file becomes "/cache/upgrade42.apk".
			temp = DownloadAPKThread.APKFilename.split("upgrade");
			temp1 = m_strID.split("=");
			m_strFileName = temp[0] + "upgrade" + temp1[1] + temp[1];

			//Start download queue manager.
			PackageHandler.GetInstance(m_context).StartDownload(m_iID, Integer.valueOf(strorder).intValue(), m_strFileName, m_srtAPKlabel, (int)(m_totalsize / OTAUtils.m_lProgressScale), (int)(m_lOffset / OTAUtils.m_lProgressScale), 
				new PackageHandler.PackageCallback() {
					
					@Override
					public void NextPackage(boolean blReInitList) {
						// notify to OTAService to Check APK WorkStatus
						Intent i = new Intent();				
						i.setClass(m_context, OTAService.class);
						Bundle bundle = new Bundle();
						bundle.putString("EXTRA_ACTION","ACTION_CHECK_APKWORKSTATUS_SERVICE");
						String[] temp = m_strID.split("=");			
						bundle.putString("EXTRA_APK_ID",temp[1]);
						i.putExtras(bundle);								
						
						// When blReInitList is true, records the resource id and the current time
						// in the shared OTAService.InstalledAPKTimeOut list under its lock. It
						// then sends the reinitial-list broadcast 5 seconds later on a new Timer.
						// In both cases the service is started with the check-work-status action.
						if(blReInitList)
						{
							Log.d("OTAUpdate","[DownloadAPKThread] ResourceID:"+ m_strID +" Install sussessfully ");
							// record the install time of this resource
							final String fstrFileID = temp[1];
							DictionaryEntry[] aryTempArray = new DictionaryEntry[2];
				    		aryTempArray[0] = new DictionaryEntry();
				    		aryTempArray[0].SetKey("PARAMETER_RESOURCEID");
				    		aryTempArray[0].SetValue(temp[1]);
				    		aryTempArray[1] = new DictionaryEntry();
				    		aryTempArray[1].SetKey("PARAMETER_INSTALLEDTIME");
				    		aryTempArray[1].SetValue(System.currentTimeMillis());
				    		
				    		synchronized (OTAService.InstalledAPKTimeOut) {
				    			OTAService.InstalledAPKTimeOut.add(aryTempArray);					
							}
				    		
				    		Timer timer = new Timer();
				    		TimerTask task = new TimerTask() {

								@Override
								public void run() {
									Log.d("OTAUpdate","[OTAService] ResourceID:"+ fstrFileID +" reinitial list");
									Intent i = new Intent("ACTION_APK_REINITIAL_LIST_SERVICE");
									m_context.sendBroadcast(i);	
								}
				    			
				    		};
				    		
				    		timer.schedule(task, 5000);
						} 						
						m_context.startService(i);							
					}
				});
			
			// Every path through the body ends in break or break OUT, so the loop body runs once.
			// The label lets the nested read and write loops leave all of it at once.
			OUT:
			while (true) {

				try {
					Thread.sleep(100);
					File objDownload = new File(m_strFileName);
					// Appends when resuming from a non-zero offset so that earlier bytes are kept;
					// offset 0 truncates any old file.
					fDownload = new FileOutputStream(objDownload, (m_lOffset != 0));
					objRemoteFile = m_serviceFileHandler.GetAPKFile(m_strID, m_lOffset);

					if ((objRemoteFile != null) && (objRemoteFile.GetFileStream() != null)) {
						InputStream streamInput;
						byte[] bBlock;
						int iCount;
						bBlock = new byte[1024 * 1024];
						streamInput = objRemoteFile.GetFileStream();
						iCount = 0;
						boolean blReConnect = true;
						// Retries the first read. A socket timeout makes the code request the file
						// again from m_lOffset, once a second, until a stream arrives or m_blRun
						// is cleared, and then repeats the read. Any other exception closes the
						// file, reports the failure and ends the download.
						while (blReConnect) {
							blReConnect = false;
							try {
								iCount = streamInput.read(bBlock);
							} catch (SocketTimeoutException e) {
								Log.i("OTAUpdate", "[DownloadAPKThread] streamInput.read(bBlock) SocketTimeoutException -" + e.getMessage() + ", m_blRun -" + m_blRun);
								blReConnect = true;
								while (m_blRun) {
									objRemoteFile = m_serviceFileHandler.GetAPKFile(m_strID, m_lOffset);
									if ((objRemoteFile != null) && (objRemoteFile.GetFileStream() != null)) {
										streamInput = objRemoteFile.GetFileStream();
										Log.i("OTAUpdate", "[DownloadAPKThread] re-connect network");
										break;
									}
									else {
										Log.i("OTAUpdate", "[DownloadAPKThread] waiting network stable...");
										Thread.sleep(1000);
									}
								}
							} catch (Exception e) {
								Log.i("OTAUpdate", "[DownloadAPKThread] streamInput.read(bBlock) Exception -" + e.getMessage());
								m_blLoseConnection = true;
								if (fDownload != null) {
									fDownload.close();
								}
								// A message containing ETIMEDOUT goes to the listeners as an
								// unable-to-connect failure; any other error is broadcast for a
								// receiver to handle.
								if (e.getMessage().indexOf("ETIMEDOUT") != -1) {
									if (m_blRun) {
										for (i = 0; i < m_aryDownloadStatus.size(); i++) {
											m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_unable_to_connect_short);
										}
									}
								} 
								else {
									if (m_blRun) {
										Intent intent = new Intent("ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE");
										m_context.sendBroadcast(intent);		
									}
								}
								e.printStackTrace();

								MediaStorage.ScanFile(m_context, m_strFileName);

								break OUT;
							}
						}

						//Update progress to the actual offset.
						if (m_blRun) {
							for (i = 0; i < m_aryDownloadStatus.size(); i++) {
								m_aryDownloadStatus.get(i).UpdateProgress((int)(m_lOffset / OTAUtils.m_lProgressScale));
							}
						}
						int iProgress = 0;

						long lStartTime = 0;
						// read returns -1 at end of stream, which ends the copy. Clearing m_blRun
						// also ends it.
						while ((iCount >= 0) && m_blRun) {
							// Checked before each write, so deleting the partial file mid-download
							// reports file_removed instead of writing on.
							if (!objDownload.exists()) {
								if (m_blRun) {
									for (i = 0; i < m_aryDownloadStatus.size(); i++) {
										m_aryDownloadStatus.get(i).DownloadFail(R.string.file_removed);
									}
								}

								MediaStorage.ScanFile(m_context, m_strFileName);

								break OUT;
							}

							try {
								fDownload.write(bBlock, 0, iCount);
							    fDownload.flush();
							    // Forces each block to storage, so the bytes on disk match
							    // m_lOffset if the download is resumed later.
							    fDownload.getFD().sync();
							} catch (IOException e) {
								Log.i("OTAUpdate", "[DownloadAPKThread] IOException");
								m_blLoseConnection = false;

								if (fDownload != null) {
									fDownload.close();
								}

								if (m_blRun) {
									for (i = 0; i < m_aryDownloadStatus.size(); i++) {
										m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_remove_sd_card);
									}
								}
								e.printStackTrace();

								MediaStorage.ScanFile(m_context, m_strFileName);

								break OUT;
							}

							m_lOffset += iCount;
							int iTemp = (int)(m_lOffset / OTAUtils.m_lProgressScale);

							// Listeners are notified only when the scaled value changes, and at
							// most once a second unless the offset has reached the remote total
							// length. lStartTime starts at 0, so the first change is always sent.
							if (iProgress != iTemp) {
								if ((System.currentTimeMillis() - lStartTime > 1000) || (m_lOffset == objRemoteFile.GetTotalLength())) {
									if (m_blRun) {
										for (i = 0; i < m_aryDownloadStatus.size(); i++) {
											m_aryDownloadStatus.get(i).UpdateProgress(iTemp);
										}
									}

									lStartTime = System.currentTimeMillis();
								}

								iProgress = iTemp;
							}
							blReConnect = true;
							// Same timeout reconnect and failure handling as the first read,
							// applied to each later block.
							while (blReConnect) {
								blReConnect = false;
								try {
									iCount = streamInput.read(bBlock);
								} catch (SocketTimeoutException e) {
									Log.i("OTAUpdate", "[DownloadAPKThread] streamInput.read(bBlock) SocketTimeoutException -" + e.getMessage() + ", m_blRun -" + m_blRun);
									blReConnect = true;
									while (m_blRun) {
										objRemoteFile = m_serviceFileHandler.GetAPKFile(m_strID, m_lOffset);
										if ((objRemoteFile != null) && (objRemoteFile.GetFileStream() != null)) {
											streamInput = objRemoteFile.GetFileStream();
											Log.i("OTAUpdate", "[DownloadThread] re-connect network");
											break;
										}
										else {
											Log.i("OTAUpdate", "[DownloadThread] waiting network stable...");
											Thread.sleep(1000);
										}
									}
								} catch (Exception e) {
									Log.i("OTAUpdate", "[DownloadAPKThread] streamInput.read(bBlock) Exception -" + e.getMessage());
									m_blLoseConnection = true;
									if (fDownload != null) {
										fDownload.close();
									}
									if (e.getMessage().indexOf("ETIMEDOUT") != -1) {
										if (m_blRun) {
											for (i = 0; i < m_aryDownloadStatus.size(); i++) {
												m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_unable_to_connect_short);
											}
										}
									} 
									else {
										if (m_blRun) {
											Intent intent = new Intent("ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE");
											m_context.sendBroadcast(intent);		
										}
									}
									e.printStackTrace();

									MediaStorage.ScanFile(m_context, m_strFileName);

									break OUT;
								}
							}
						}

						// Reached when the stream ends or the download is stopped. Completion is
						// reported only if m_blRun is still set.
						fDownload.close();

						if (m_blRun) {
							for (i = 0; i < m_aryDownloadStatus.size(); i++) {
								m_aryDownloadStatus.get(i).DownloadComplete();
							}
						}
					} 
					else {
						// A null response or a response without a stream counts as a remote
						// failure.
						if (m_blRun) {
							for (i = 0; i < m_aryDownloadStatus.size(); i++) {
								m_aryDownloadStatus.get(i).DownloadFail(R.string.remote_file_fail);
							}
						}

						MediaStorage.ScanFile(m_context, m_strFileName);

						break;
					}

					break;
				} catch (FileNotFoundException e) {
					Log.i("OTAUpdate", "[DownloadAPKThread] FileNotFoundException");
					m_blLoseConnection = false;
					if (m_blRun) {
						for (i = 0; i < m_aryDownloadStatus.size(); i++) {
							m_aryDownloadStatus.get(i).DownloadFail(R.string.msg_remove_sd_card);
						}
					}
					e.printStackTrace();

					MediaStorage.ScanFile(m_context, m_strFileName);

					break;
				} catch (Exception e) {
					Log.i("OTAUpdate", "[DownloadAPKThread] Exception -" + e.getMessage());
					m_blLoseConnection = false;
					if (m_blRun) {
						for (i = 0; i < m_aryDownloadStatus.size(); i++) {
							m_aryDownloadStatus.get(i).DownloadFail(R.string.remote_file_fail);
						}
					}
					e.printStackTrace();

					MediaStorage.ScanFile(m_context, m_strFileName);

					break;
				}
			}

		} finally {
			Log.i("OTAUpdate", "[DownloadAPKThread] DownloadAPKThread close!!");
			// Runs on every exit. Closing an already closed FileOutputStream has no effect, and
			// the file is scanned again so the media store sees its final state.
			if (fDownload != null) {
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
	 * Clearing m_blRun first means the exceptions caused by closing the stream produce no listener
	 * failures. Closing the current remote stream unblocks a read in run.
	 */
	synchronized public void StopDownload() {
		m_blRun = false;
		
		if (objRemoteFile != null) {
			InputStream streamInput = objRemoteFile.GetFileStream();

			if (streamInput != null) {
				try {
					streamInput.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
