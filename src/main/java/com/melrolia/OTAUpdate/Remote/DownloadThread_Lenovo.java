/*
 * Downloads the file at the URL given to SetWebService into m_strFileName on a worker thread,
 * resuming from m_lOffset with an HTTP Range header and appending to the bytes already on disk.
 * run() connects, uses the response code to decide whether the file is already complete, must
 * restart from zero, or can continue, then copies 1 MiB blocks, syncing each one and advancing
 * m_lOffset. Read timeouts reconnect from the current offset every second while m_blRun stays
 * true. Each listener in m_aryDownloadStatus hears the outcome as progress, DownloadComplete or
 * DownloadFail.
 */
package com.melrolia.OTAUpdate.Remote;

import android.util.Log;

import com.melrolia.OTAUpdate.MediaStorage;
import com.melrolia.OTAUpdate.OTAUtils;
import com.melrolia.OTAUpdate.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadThread_Lenovo extends DownloadThread
{
	/**
	 * Used for both the connect and the read timeout, in milliseconds (45 s); a read that stalls
	 * this long throws SocketTimeoutException and starts the reconnect loops below.
	 */
	private static final int CONNECTION_TIMEOUT = 45000;
	/**
	 * Empty until SetWebService runs; new URL throws on an empty string, which ends in the outer
	 * catch with remote_file_fail.
	 */
	private String m_strDownloadURL = "";
	protected DownloadThread_Lenovo()
	{

	}

	/**
	 * Stores the URL that every connection opened in run() requests.
	 */
	@Override
	public void SetWebService(String strDownloadURL , String strDownloadToken)
	{
		m_strDownloadURL = strDownloadURL;
	}

	@Override
	public void run()
	{
		File objFile;
		FileOutputStream streamOutput = null;

		try
		{
			// Each read fills up to 1 MiB, which is also the most that one loop pass writes and
			// syncs.
			byte bBlock[] = new byte[1048576];
			int nlen = 0;
			Thread.sleep(100);
			objFile = new File(m_strFileName);
			// append to the existing file when resuming from an offset.
			streamOutput = new FileOutputStream(objFile, m_lOffset != 0);

			URL url = new URL(m_strDownloadURL);
			HttpURLConnection objConnection = (HttpURLConnection) url.openConnection();

			objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			objConnection.setReadTimeout(CONNECTION_TIMEOUT);
			// Asks for everything from the saved offset on, e.g. m_lOffset 5000 sends bytes=5000-,
			// and a fresh download sends bytes=0-.
			objConnection.setRequestProperty("RANGE", "bytes=" + m_lOffset + "-");

			int responseCode = 0;
			try
			{
				responseCode = objConnection.getResponseCode();
			}
			catch (SocketTimeoutException e)
			{
				// A connect timeout gets one more attempt after a second; a second timeout escapes
				// to the outer catch and reports remote_file_fail.
				Thread.sleep(1000);
				Log.d("OTAUpdate","Retry caused by SocketTimeoutException in DownloadThread_Lenovo");
				objConnection = (HttpURLConnection) url.openConnection();
				objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				objConnection.setReadTimeout(CONNECTION_TIMEOUT);
				objConnection.setRequestProperty("RANGE", "bytes=" + m_lOffset + "-");
				responseCode = objConnection.getResponseCode();
			}

			if (!(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL))
			{
				if (responseCode == 416
						&& objConnection.getHeaderField("Content-Range")
								.toLowerCase().equals("bytes */" + m_lOffset))
				{
					// RequestedRangeNotSatisfiable exception - file is already
					// download complete
					for (int i = 0; i < m_aryDownloadStatus.size(); i++)
						m_aryDownloadStatus.get(i).DownloadComplete();
					return;
				}
				Log.i("OTAUpdate",
						"[DownloadThread] objConnection.getResponseMessage() - "
								+ objConnection.getResponseMessage());

				// Any other status fails the download and leaves the partial file as it is.
				for (int i = 0; i < m_aryDownloadStatus.size(); i++)
				{
					m_aryDownloadStatus.get(i).DownloadFail(
							R.string.remote_file_fail);
				}
				MediaStorage.ScanFile(m_context, m_strFileName);
				return;
			}

			// A 200 ignores the range; if its length equals the bytes already held, e.g. 2000 of
			// 2000, nothing is left to fetch.
			if (responseCode == HttpURLConnection.HTTP_OK
					&& objConnection.getContentLength() == m_lOffset)
			{
				// file is already download complete
				for (int i = 0; i < m_aryDownloadStatus.size(); i++)
					m_aryDownloadStatus.get(i).DownloadComplete();
				return;
			}
			// Otherwise the whole file is written again from its start.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				// The stream was opened in append mode, so without truncating, the full body would
				// land after the old partial bytes.
				streamOutput.getChannel().truncate(0);
				m_lOffset = 0;
			}

			m_objStreamInput = objConnection.getInputStream();

			// The first read happens before the write loop. On a read timeout, this reconnects
			// from the current m_lOffset every second until a 200 (the whole file, written from
			// its start) or 206 arrives or m_blRun goes false.
			boolean blRetry = true;
			while (blRetry)
			{
				blRetry = false;
				try
				{
					nlen = m_objStreamInput.read(bBlock);
				}
				catch (SocketTimeoutException e1)
				{
					Log.i("OTAUpdate",
							"[DownloadThread] streamInput.read(bBlock) SocketTimeoutException -"
									+ e1.getMessage() + ", m_blRun -" + m_blRun);
					blRetry = true;
					while (m_blRun)
					{
						// SocketTimeoutException occurred
						// try to open URL connection
						objConnection = (HttpURLConnection) url.openConnection();
						objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
						objConnection.setReadTimeout(CONNECTION_TIMEOUT);
						objConnection.setRequestProperty("RANGE", "bytes=" + m_lOffset
								+ "-");

						try
						{
							responseCode = objConnection.getResponseCode();
						}
						catch (SocketTimeoutException e2)
						{
							Thread.sleep(1000);
							Log.d("OTAUpdate","Retry caused by SocketTimeoutException in DownloadThread_Lenovo");
							objConnection = (HttpURLConnection) url.openConnection();
							objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
							objConnection.setReadTimeout(CONNECTION_TIMEOUT);
							objConnection.setRequestProperty("RANGE", "bytes=" + m_lOffset + "-");
							responseCode = objConnection.getResponseCode();
						}
						if (responseCode == HttpURLConnection.HTTP_OK
								|| responseCode == HttpURLConnection.HTTP_PARTIAL)
						{
							// successfully to open url
							m_objStreamInput = objConnection.getInputStream();
							if (responseCode == HttpURLConnection.HTTP_OK)
							{
								// the range was not honoured: the whole file comes again
								streamOutput.getChannel().truncate(0);
								m_lOffset = 0;
							}
							Log.i("OTAUpdate",
									"[DownloadThread] re-connect network");
							break;
						}
						else
						{
							Log.i("OTAUpdate",
									"[DownloadThread] waiting network stable...");
							Thread.sleep(1000);
						}
					}
				}
				catch (Exception ex)
				{
					Log.i("OTAUpdate",
							"[DownloadThread] streamInput.read(bBlock) Exception -"
									+ ex.getMessage());
					// True only when the connection dropped while the download was still meant to
					// run; a stop leaves it false.
					m_blLoseConnection = m_blRun;
					if (streamOutput != null)
						streamOutput.close();
					// A stop (StopDownload closes the stream) is no failure.
					if (m_blRun)
						for (int i = 0; i < m_aryDownloadStatus.size(); i++)
							m_aryDownloadStatus.get(i).DownloadFail(
									R.string.msg_unable_to_connect_short);
					ex.printStackTrace();
					MediaStorage.ScanFile(m_context, m_strFileName);
					return;
				}
			}

			// Reports the resumed starting point before any new bytes arrive, e.g. offset 3000000
			// with a scale of 1000000 shows 3.
			for (int i = 0; i < m_aryDownloadStatus.size(); i++)
				m_aryDownloadStatus.get(i).UpdateProgress((int) (m_lOffset/OTAUtils.m_lProgressScale));

			int nLastProgress = 0;
			int nProgress = 0;
			long lmLastTime = 0;
			final long lmInterval = 1000;
			// Each pass writes the block already read, then reads the next one; read returns -1 at
			// end of stream, which ends the loop, as does m_blRun turning false.
			while (nlen >= 0 && m_blRun)
			{
				// Checked before every write, so deleting the file mid-download fails it with
				// file_removed.
				if (!objFile.exists())
				{
					for (int i = 0; i < m_aryDownloadStatus.size(); i++)
					{
						m_aryDownloadStatus.get(i).DownloadFail(
								R.string.file_removed);
					}
					MediaStorage.ScanFile(m_context, m_strFileName);
					return;
				}

				try
				{
					streamOutput.write(bBlock, 0, nlen);
					streamOutput.flush();
					// Syncing each block puts the bytes on storage before m_lOffset counts them,
					// so a later resume starts from data that is really on disk.
					streamOutput.getFD().sync();
				}
				catch (IOException ex)
				{
					Log.i("OTAUpdate", "[DownloadThread] IOException");
					// A write failure is treated as lost storage, not a lost connection, so
					// m_blLoseConnection is cleared.
					m_blLoseConnection = false;
					if (streamOutput != null)
						streamOutput.close();
					for (int i = 0; i < m_aryDownloadStatus.size(); i++)
						m_aryDownloadStatus.get(i).DownloadFail(
								R.string.msg_remove_sd_card);
					ex.printStackTrace();
					MediaStorage.ScanFile(m_context, m_strFileName);
					return;
				}

				m_lOffset += nlen;
				nProgress = (int) (m_lOffset/OTAUtils.m_lProgressScale);
				// Listeners hear a new value only when the scaled progress changes and more than a
				// second has passed, or when m_lOffset equals the response's content length.
				// Because lmLastTime starts at 0, the first change always goes out; changes in
				// between are skipped, though nLastProgress still moves.
				if (nLastProgress != nProgress)
				{
					if (System.currentTimeMillis() - lmLastTime > lmInterval||m_lOffset==objConnection.getContentLength())
					{
						for (int i = 0; i < m_aryDownloadStatus.size(); i++)
							m_aryDownloadStatus.get(i).UpdateProgress(nProgress);
						lmLastTime = System.currentTimeMillis();
					}
					nLastProgress = nProgress;
				}
				// Same timeout handling as the first read: reconnect from the current m_lOffset
				// every second until a 200 or 206 arrives, truncating on a 200.
				blRetry = true;
				while (blRetry)
				{
					blRetry = false;
					try
					{
						nlen = m_objStreamInput.read(bBlock);
					}
					catch (SocketTimeoutException e1)
					{
						Log.i("OTAUpdate",
								"[DownloadThread] streamInput.read(bBlock) SocketTimeoutException -"
										+ e1.getMessage() + ", m_blRun -"
										+ m_blRun);
						blRetry = true;
						while (m_blRun)
						{
							// SocketTimeoutException occurred
							// try to open URL connection
							objConnection = (HttpURLConnection) url.openConnection();
							objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
							objConnection.setReadTimeout(CONNECTION_TIMEOUT);
							objConnection.setRequestProperty("RANGE", "bytes="
									+ m_lOffset + "-");

							try
							{
								responseCode = objConnection.getResponseCode();
							}
							catch (SocketTimeoutException e2)
							{
								Thread.sleep(1000);
								Log.d("OTAUpdate","Retry caused by SocketTimeoutException in DownloadThread_Lenovo");
								objConnection = (HttpURLConnection) url.openConnection();
								objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
								objConnection.setReadTimeout(CONNECTION_TIMEOUT);
								objConnection.setRequestProperty("RANGE", "bytes=" + m_lOffset + "-");
								responseCode = objConnection.getResponseCode();
							}
							if (responseCode == HttpURLConnection.HTTP_OK
									|| responseCode == HttpURLConnection.HTTP_PARTIAL)
							{
								// successfully to open url
								m_objStreamInput = objConnection
										.getInputStream();
								if (responseCode == HttpURLConnection.HTTP_OK)
								{
									// the range was not honoured: the whole file comes again
									streamOutput.getChannel().truncate(0);
									m_lOffset = 0;
								}
								Log.i("OTAUpdate",
										"[DownloadThread] re-connect network");
								break;
							}
							else
							{
								Log.i("OTAUpdate",
										"[DownloadThread] waiting network stable...");
								Thread.sleep(1000);
							}
						}
					}
					catch (Exception ex)
					{
						Log.i("OTAUpdate",
								"[DownloadThread] streamInput.read(bBlock) Exception -"
										+ ex.getMessage());
						m_blLoseConnection = m_blRun;
						if (streamOutput != null)
							streamOutput.close();
						if (m_blRun)
							for (int i = 0; i < m_aryDownloadStatus.size(); i++)
								m_aryDownloadStatus.get(i).DownloadFail(
										R.string.msg_unable_to_connect_short);
						ex.printStackTrace();
						MediaStorage.ScanFile(m_context, m_strFileName);
						return;
					}
				}
			}

			// A stop ends the loop with m_blRun false and reports nothing, so only a read reaching
			// end of stream counts as complete.
			if (m_blRun)
			{
				for (int i = 0; i < m_aryDownloadStatus.size(); i++)
				m_aryDownloadStatus.get(i).DownloadComplete();
			}
		}
		catch (FileNotFoundException ex)
		{
			// Thrown by the FileOutputStream constructor when the target path cannot be opened,
			// and reported like a removed card.
			Log.i("OTAUpdate", "[DownloadThread] FileNotFoundException");
			m_blLoseConnection = false;
			for (int i = 0; i < m_aryDownloadStatus.size(); i++)
				m_aryDownloadStatus.get(i).DownloadFail(
						R.string.msg_remove_sd_card);
			ex.printStackTrace();
			MediaStorage.ScanFile(m_context, m_strFileName);
		}
		catch (Exception ex)
		{
			// Covers everything else, including a second connect timeout, an unparsable URL and an
			// interrupted sleep.
			Log.i("OTAUpdate",
					"[DownloadThread] Exception -" + ex.getMessage());
			m_blLoseConnection = false;
			for (int i = 0; i < m_aryDownloadStatus.size(); i++)
				m_aryDownloadStatus.get(i).DownloadFail(R.string.remote_file_fail);
			ex.printStackTrace();
			MediaStorage.ScanFile(m_context, m_strFileName);
		}
		finally
		{
			// Runs after every return above too, so the output stream is closed and ScanFile
			// called even on early exits.
			Log.i("OTAUpdate", "[DownloadThread] DownloadThread close!!");
			try
			{
				if (streamOutput != null)
				{
					streamOutput.close();
					MediaStorage.ScanFile(m_context, m_strFileName);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
