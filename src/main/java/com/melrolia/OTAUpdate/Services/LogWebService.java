/*
 * Sends log records to a SOAP service and reads the server clock. Each call builds a named
 * request, runs it through the base class Execute and turns the reply status into a result. No
 * timeout is set here, so the base class value applies.
 */
package com.melrolia.OTAUpdate.Services;

import com.melrolia.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class LogWebService extends WebService {
	public enum LogType {
		OTA,
		Feedback,
		UserInfo,
		OTACheck,
		App,
	}
	
	public LogWebService(String strProxyHost, int iProxyPort) {
		super(strProxyHost, iProxyPort);
	}
	
	public boolean ReportLog(LogType objType, DictionaryEntry<String, Object> [] objID, 
			DictionaryEntry<String, Object> [] objData, boolean blReplace) {
		boolean blResult = false;
		
		SoapObject objRequest = GetRequestPackage("ReportLog");
		objRequest.addProperty("objType", objType.name());
		objRequest.addProperty("objID", objID);
		objRequest.addProperty("objData", objData);
		objRequest.addProperty("blReplace", Boolean.valueOf(blReplace));
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			// DataExist counts as success here, so reporting a record the server already holds
			// still returns true; ReportPackageLog accepts only Success.
			if (objStatus == Status.Success || objStatus == Status.DataExist) {
				blResult = true;
			}
		}

		return blResult;
	}

	public boolean ReportPackageLog(DictionaryEntry<String, Object> [][] lPackageInfo) {
		boolean blResult = false;
		
		SoapObject objRequest = GetRequestPackage("ReportPackageLog");
		objRequest.addProperty("lPackageInfo", lPackageInfo);
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				blResult = true;
			}
		}

		return blResult;
	}
	
	public String GetSQLServerTime() {
		String strTime = null;
		SoapObject objRequest = GetRequestPackage("GetSQLServerTime");
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Returns the reply value's text unparsed, or null when the call fails or the
				// status is not Success.
				strTime = GetResponseValue().toString();
			}
		}
		return strTime;
	}
}
