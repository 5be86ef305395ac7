/*
 * Callbacks through which a download reports its start, percent progress, failure code, completion
 * and file.
 */
package com.melrolia.OTAUpdate;

public interface IDownloadStatus
{
	public void SetProgress (int iPercent);
	public void UpdateProgress (int iPercent);
	public void StartDownload ();
	public void DownloadFail (int iErrID);
	public void DownloadComplete ();
	public void RefreshFileInfo (String strFile);
}
