/*
 * Queries a SOAP service for image and update records and for image actions. The Query*Data pairs
 * return rows of Key/Value fields parsed by ParseDictionaryEntryArrayArray, while the two action
 * queries return a flat Key/Value list. Every method returns null when the call fails or the
 * status is not Success.
 */
package com.melrolia.OTAUpdate.Services;

import com.melrolia.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class SWImageWebService extends WebService {
	public SWImageWebService(String strURL) {
		super(strURL);
	}
	
	public SWImageWebService() {
	}
	
	public SWImageWebService(String strProxyHost, int iProxyPort) {
		super(strProxyHost, iProxyPort);
	}

	public DictionaryEntry<String, Object> [][] QueryImageData(String [] objSelectFields, String strConditions) {
		// This shorthand sends -1 as iSelectCount and an empty strOrderBy along with the given
		// fields and conditions.
		return QueryImageData(objSelectFields, strConditions, -1, "");
	}

	public DictionaryEntry<String, Object> [][] QueryImageData(String [] objSelectFields, String strConditions, int iSelectCount, String strOrderBy) {
		DictionaryEntry<String, Object> [][] entrys = null;
		
		SoapObject objRequest = GetRequestPackage("QueryImageData");
		objRequest.addProperty("objSelectFields", objSelectFields);
		objRequest.addProperty("strConditions", strConditions);
		objRequest.addProperty("iSelectCount", iSelectCount);
		objRequest.addProperty("strOrderBy", strOrderBy);
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				// Gives one array per returned row, each holding that row's fields as Key/Value
				// pairs, or an empty outer array if any element fails to parse.
				entrys = ParseValue.ParseDictionaryEntryArrayArray(GetResponseValue());
			}
		}
		
		return entrys;
	}
	
	public DictionaryEntry<String, Object> [][] QueryUpdateData(String [] objSelectFields, String strConditions) {
		// Uses the same defaults as the short QueryImageData overload.
		return QueryUpdateData(objSelectFields, strConditions, -1, "");
	}

	public DictionaryEntry<String, Object> [][] QueryUpdateData(String [] objSelectFields, String strConditions, int iSelectCount, String strOrderBy) {
		DictionaryEntry<String, Object> [][] entrys = null;
		
		SoapObject objRequest = GetRequestPackage("QueryUpdateData");
		objRequest.addProperty("objSelectFields", objSelectFields);
		objRequest.addProperty("strConditions", strConditions);
		objRequest.addProperty("iSelectCount", iSelectCount);
		objRequest.addProperty("strOrderBy", strOrderBy);
		
		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				entrys = ParseValue.ParseDictionaryEntryArrayArray(GetResponseValue());
			}
		}
		
		return entrys;
	}
	
	public DictionaryEntry<String, Object> [] QueryLatestImageAction(DictionaryEntry<String, Object> [] objConditions) {
		DictionaryEntry<String, Object> [] entrys = null;
		
		SoapObject objRequest = GetRequestPackage("QueryLatestImageAction");
		// Conditions are sent as a Key/Value array, unlike the single condition string used by the
		// data queries.
		objRequest.addProperty("objConditions", objConditions);

		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				entrys = ParseValue.ParseDictionaryEntryArray(GetResponseValue());
			}
		}

		return entrys;
	}

	public DictionaryEntry<String, Object> [] QueryImageActions(String strID, DictionaryEntry<String, Object> [] objConditions) {
		DictionaryEntry<String, Object> [] entrys = null;
		
		SoapObject objRequest = GetRequestPackage("QueryImageActions");
		// strID is sent alongside the conditions, and the reply is parsed as one flat Key/Value
		// list.
		objRequest.addProperty("strID", strID);
		objRequest.addProperty("objConditions", objConditions);

		if (Execute(objRequest)) {
			Status objStatus = GetResponseStatus();
			if (objStatus == Status.Success) {
				entrys = ParseValue.ParseDictionaryEntryArray(GetResponseValue());
			}
		}

		return entrys;
	}
}
