/*
 * Sets account credentials on a SOAP service and fetches service URLs and access rights from it.
 * Each method sends one named request through the base class Execute, checks for Success status
 * and parses the reply with ParseValue.
 */
package com.melrolia.OTAUpdate.Services;

import com.melrolia.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class LoginWebService extends WebService {
	public LoginWebService(String strURL) {
		super(strURL);
	}

	public LoginWebService() {
	}

	public LoginWebService(String strProxyHost, int iProxyPort) {
		super(strProxyHost, iProxyPort);
	}
	
	public boolean SetAccount(String strUserID, String strPassword) {
		boolean blResult = false;
		
		SoapObject objRequest = GetRequestPackage("SetAccount");
		objRequest.addProperty("strUserID", strUserID);
		objRequest.addProperty("strPassword", strPassword);
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			// Returns false both when the call fails and when the server answers with any status
			// other than Success.
			if (objStatus == Status.Success) {
				blResult = true;
			}
		}

		return blResult;
	}

	public DictionaryEntry<String, String> [] GetServiceURL() {
		DictionaryEntry<String, String> [] entrys = null;
		
		SoapObject objRequest = GetRequestPackage("GetServiceURL");

		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Null means the call or the status failed; an empty array means the reply was not
				// a parsable list of Key/Value objects.
				entrys = ParseValue.ParseDictionaryEntryArray(GetResponseValue());
			}
		}

		return entrys;
	}

	public String [] GetAccessRight() {
		String [] strRights = null;
		
		SoapObject objRequest = GetRequestPackage("GetAccessRight");

		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Each right must come back as a plain value; a single nested object makes the
				// whole result an empty array.
				strRights = ParseValue.ParseStringArray(GetResponseValue());
			}
		}

		return strRights;
	}	
}
