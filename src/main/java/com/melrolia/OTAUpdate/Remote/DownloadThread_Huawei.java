/*
 * Subclass that adds nothing; GetInstance returns it for one specific server type.
 */
package com.melrolia.OTAUpdate.Remote;

public class DownloadThread_Huawei extends DownloadThread {

	protected  DownloadThread_Huawei(){
		super();
	}

}
