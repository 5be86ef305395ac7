/*
 * Fetches software image, update package and preloaded app files from a SOAP service, along with
 * their checksums and descriptive fields. Each public getter fixes a FileType and delegates to one
 * of three protected calls. Those calls build a request from the type name, the file ID and, for
 * checksum and download, a byte offset, then run it through the base class Execute. Downloads use
 * a fixed 45 second timeout and the other calls use the stored one, so every call sets its timeout
 * first.
 */
package com.melrolia.OTAUpdate.Services;

import com.melrolia.OTAUpdate.WebService.ResponseFile;
import com.melrolia.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class FileHandlerWebService extends WebService {
	public enum FileType {
		SWImage,
		SWUpdate,
		App,
		PreloadApp,
	}
	
	/**
	 * Static, so it is shared by all instances: each constructor overwrites it with its own
	 * base-class timeout, and the most recently built instance sets the value every instance uses;
	 * it is -1 until the first construction.
	 */
	private static int TIME_OUT = -1;
	
	public FileHandlerWebService(String strURL) {
		super(strURL);
		TIME_OUT = GetTimeout();
	}

	public FileHandlerWebService() {
		TIME_OUT = GetTimeout();
	}
	
	public FileHandlerWebService(String strProxyHost, int iProxyPort) {
		super(strProxyHost, iProxyPort);
		TIME_OUT = GetTimeout();
	}
	
	public String GetSoftwareImageChecksum(String strImageUID, long lOffset) {
		return GetFileChecksum(FileType.SWImage, strImageUID, lOffset);
	}

	public String GetUpdatePackageChecksum(String strPackageUID, long lOffset) {
		return GetFileChecksum(FileType.SWUpdate, strPackageUID, lOffset);
	}
	
	protected String GetFileChecksum(FileType objFileType, String strFileID, long lOffset) {
		String strChecksum = null;
		
		// Set again on each call because GetFile on the same instance leaves 45000 ms in place.
		SetTimeout(TIME_OUT);
		SoapObject objRequest = GetRequestPackage("GetFileChecksum");
		objRequest.addProperty("objFileType", objFileType.name());		
		objRequest.addProperty("strFileID", strFileID);
		// The offset is sent as decimal text, e.g. 1048576 becomes "1048576".
		objRequest.addProperty("lOffset", String.valueOf(lOffset));

		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				Object objResult = GetResponseValue();
				// This is an exact class match, so any other reply type, such as a nested
				// SoapObject, leaves the result null, as do a failed call or a non-Success status.
				if (objResult.getClass() == SoapPrimitive.class) {
					strChecksum = ((SoapPrimitive)objResult).toString();
				}
			}
		}
		
		return strChecksum;
	}
	
	public DictionaryEntry<String, String> [] GetSoftwareImageInfo(String strImageUID) {
		return GetFileInfo(FileType.SWImage, strImageUID);
	}

	public DictionaryEntry<String, String> [] GetUpdatePackageInfo(String strPackageUID) {
		return GetFileInfo(FileType.SWUpdate, strPackageUID);
	}
	
	protected DictionaryEntry<String, String> [] GetFileInfo(FileType objFileType, String strFileID) {
		DictionaryEntry<String, String> [] entrys = null;
		
		SetTimeout(TIME_OUT);
		SoapObject objRequest = GetRequestPackage("GetFileInfo");
		objRequest.addProperty("objFileType", objFileType.name());
		objRequest.addProperty("strFileID", strFileID);

		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Null means the call or the status failed; an empty array means the reply did not
				// parse.
				entrys = ParseValue.ParseDictionaryEntryArray(GetResponseValue());
			}
		}

		return entrys;
	}

	public ResponseFile GetSoftwareImage(String strImageUID, long lOffset) {
		return GetFile(FileType.SWImage, strImageUID, lOffset);
	}

	public ResponseFile GetUpdatePackage(String strPackageUID, long lOffset) {
		return GetFile(FileType.SWUpdate, strPackageUID, lOffset);
	}

	public ResponseFile GetAPKFile(String strFileID, long lOffset) {
		return GetFile(FileType.PreloadApp, strFileID, lOffset);
	}

	protected ResponseFile GetFile(FileType objFileType, String strFileID, long lOffset) {
		SetTimeout(45 * 1000);
		SoapObject objRequest = GetRequestPackage("GetFile");
		objRequest.addProperty("objFileType", objFileType.name());		
		objRequest.addProperty("strFileID", strFileID);
		objRequest.addProperty("lOffset", String.valueOf(lOffset));

		ResponseFile objResult = new ResponseFile();
		// The new ResponseFile is passed to the two-argument Execute and is returned only when
		// Execute reports true; otherwise the method returns null.
		if (!Execute(objRequest, objResult)) {
			objResult = null;
		}
		
		return objResult;
	}
}
