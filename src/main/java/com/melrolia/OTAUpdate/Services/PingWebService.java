/*
 * Measures the round-trip time of a bare Ping request, with a 10 second timeout set by every
 * constructor.
 */
package com.melrolia.OTAUpdate.Services;

import android.util.Log;

import com.melrolia.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class PingWebService extends WebService {
	private static final int TIME_OUT = 10 * 1000;
	
	public PingWebService(String strURL) {
		super(strURL);
		SetTimeout(TIME_OUT);
	}
	
	public PingWebService() {
		SetTimeout(TIME_OUT);
	}
	
	public PingWebService(String strProxyHost, int iProxyPort) {
		super(strProxyHost, iProxyPort);
		SetTimeout(TIME_OUT);
	}
	
	public long Ping() {
		// Stays Long.MAX_VALUE when Execute fails, so a failed ping compares as slower than any
		// measured one.
		long lResult = Long.MAX_VALUE;

		Log.d("WebService", "Ping() - " + GetURL());
		SoapObject objRequest = GetRequestPackage("Ping");
		// Timing starts after the request is built and the status is not checked, so any completed
		// exchange counts.
		long lStart = System.currentTimeMillis();
		if (Execute(objRequest)) {
			lResult =  System.currentTimeMillis() - lStart;
		}
		return lResult;
	}
}
