/*
 * Queries a SOAP service for newer resources, resource counts, resource ID lists and resource
 * fields by file type. Each method sends the FileType name and its parameters as a named request
 * through the base class Execute, and reads the reply only on Success status. Numeric results fall
 * back to -1 on failure, and array results fall back to null.
 */
package com.melrolia.OTAUpdate.Services;

import android.util.Log;

import com.melrolia.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class ResourcesWebService extends WebService {
	public ResourcesWebService(String strProxyHost, int iProxyPort) {
		super(strProxyHost, iProxyPort);
	}
	
	public long QueryNewerResource(FileHandlerWebService.FileType objFileType, String strPackageName, int iPackageVersion, 
			DictionaryEntry<String, Object> [] objConditions) {
		long lResult = -1;

		SoapObject objRequest = GetRequestPackage("QueryNewerResource");
		objRequest.addProperty("FileType", objFileType.name());
		objRequest.addProperty("PackageName", strPackageName);
		objRequest.addProperty("PackageVersion", iPackageVersion);
		objRequest.addProperty("objConditions", objConditions);
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Reads the reply text as a decimal long, e.g. "1057" gives 1057; the value stays
				// -1 when the call or the status fails.
				lResult = Long.valueOf(GetResponseValue().toString());
			}
		}
		
		return lResult;
	}
	
	public int QueryResourceList(FileHandlerWebService.FileType objFileType, long lCategoryID, int iTopCount, 
			DictionaryEntry<String, Object> [] objConditions, 
			String strSortExpression, String strSortDirection) {
		int iResult = -1;

		Log.d("OTAUpdate", "QueryResourceList");
		SoapObject objRequest = GetRequestPackage("QueryResourceList");
		objRequest.addProperty("FileType", objFileType.name());
		objRequest.addProperty("CategoryID", lCategoryID);
		objRequest.addProperty("TopCount", iTopCount);

		objRequest.addProperty("objConditions", objConditions);
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			// Logs the status for every completed call, whether or not it is Success.
			Log.d("OTAUpdate", objStatus.toString());
			if (objStatus == Status.Success) {
				// The reply text is parsed as a decimal int, and -1 is kept on failure.
				iResult = Integer.valueOf(GetResponseValue().toString());
			}
		}
		
		return iResult;
	}
	
	public Long [] GetResourceList(FileHandlerWebService.FileType objFileType, int StartIndex, int Length) {
		Long [] lResourceIDs = null;
		
		SoapObject objRequest = GetRequestPackage("GetResourceList");
		objRequest.addProperty("FileType", objFileType.name());
		objRequest.addProperty("StartIndex", StartIndex);
		objRequest.addProperty("Length", Length);
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Null means the call or the status failed; an empty array means a reply element
				// was not a number.
				lResourceIDs = ParseValue.ParseLongArray(GetResponseValue());
			}
		}
		
		return lResourceIDs;
	}
	
	public DictionaryEntry<String, Object> [] QueryResource(FileHandlerWebService.FileType objFileType, Long [] ResourceIDs, String [] Fields) {
		DictionaryEntry<String, Object> [] entrys = null;
		
		SoapObject objRequest = GetRequestPackage("QueryResource");
		objRequest.addProperty("FileType", objFileType.name());
		objRequest.addProperty("ResourceIDs", ResourceIDs);
		objRequest.addProperty("Fields", Fields);

		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Returns one flat Key/Value array, not one array per resource ID; it is null on a
				// failed call or status, and empty if the reply does not parse.
				entrys = ParseValue.ParseDictionaryEntryArray(GetResponseValue());
			}
		}

		return entrys;
	}
}
