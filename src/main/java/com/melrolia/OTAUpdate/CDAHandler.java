/*
 * Reads over-the-air update settings, with each getter trying three sources in turn: a system
 * property read by reflection, then an XML string held in a resource value and parsed with DOM,
 * then a per-profile XML resource. The profile source is loaded lazily the first time any getter
 * reaches it. getCDAOneImageConfigration checks a validity resource, then parses the profile info
 * string into CdaProfileInfo. getCDAProfileName scores the profile index entries against that info
 * to pick a file name, and parserProfile loads that file's tag/text pairs into the shared static
 * sProfileMap. The static flags mIsOneImage and mIsOneImageRead record the outcome, so later
 * getters reuse the map without parsing again.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CDAHandler {

	/**
	 * Becomes true only when getCDAOneImageConfigration finds the one-image validity resource
	 * equal to "true". Getters read sProfileMap only while it is set.
	 */
	private static boolean mIsOneImage = false;
	/**
	 * Set at the end of getCDAOneImageConfigration, so getters that reach their third source run
	 * the profile lookup only while it is still false.
	 */
	private static boolean mIsOneImageRead = false;
	/**
	 * Holds the three keys read from the profile info string. getCDAProfileName compares them,
	 * ignoring case, against the attributes of each Profile-Info entry.
	 */
	static class CdaProfileInfo {
		String strBrand;
		String strCarrier;
		String strLocale;
	}
	/**
	 * Maps tag name to text for the selected profile file. It is null until parserProfile runs and
	 * is replaced with a fresh map on each run.
	 */
	private static HashMap<String, String> sProfileMap = null;


	/**
	 * Every member is static, so instances are not needed.
	 */
	private CDAHandler() {
	}



	/**
	 * Looks up the validity resource and, only if it reads "true", parses the settings XML string.
	 * It returns every element named strTagName anywhere under the root, or null when the flag is
	 * not "true", the XML is blank, or any lookup or parse step throws. Each call re-reads and
	 * re-parses the resource.
	 */
	protected static NodeList GetNodeList(Context context, String strTagName) {



		NodeList objResult = null;



		try {

			Resources objResources = context.getResources();

			TypedValue outValue = new TypedValue();



			// A missing resource throws here and lands in the catch below, so the result stays
			// null.
			objResources.getValue("@FIHCDA@isCDAValid", outValue, false);

			if (outValue.coerceToString().equals("true")) {

				objResources.getValue("@FIHCDA@getOTASettings", outValue, false);



				String stringXml = outValue.coerceToString().toString();

				// A blank settings string is treated the same as a missing one: the caller gets
				// null.
				if (stringXml == null || stringXml.trim().equals("")) {

					return objResult;

				}



				DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();

				DocumentBuilder objBuilder = objFactory.newDocumentBuilder();

				// Never resolve external entities
				objBuilder.setEntityResolver(new EntityResolver() {
					// Returning an empty source makes any external DTD or entity reference read as
					// empty text instead of opening its system id.
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				Document objDoc = objBuilder.parse(new InputSource(

						new StringReader(stringXml)));

				Element objRoot = objDoc.getDocumentElement();

				// Matches are in document order at any depth, and callers take item(0), the first
				// one.
				objResult = objRoot.getElementsByTagName(strTagName);

			}



		} catch (Exception e) {

			e.printStackTrace();

		}



		return objResult;

	}



	/**
	 * Calls a static getBooleanCust(String) on a class loaded by name. If the class or method is
	 * absent, or the call throws, the trace is printed and blDefault is returned. A null return
	 * fails unboxing before the assignment, so it also leaves blDefault.
	 */
	protected static boolean GetFIHConfig(String strItemName, boolean blDefault) {

		boolean blResult = blDefault;



		try {

			// FihConfig
			Class<?> classFihConfig = Class.forName("com.fih.FihConfig");



			// getBooleanCust
			Method method = classFihConfig.getMethod("getBooleanCust",
					String.class);



			blResult = (Boolean) method.invoke(null, strItemName);

		} catch (Exception e) {

			e.printStackTrace();

		}



		return blResult;

	}



	public static String GetServerURL(Context context, String strDefault) {



		String strResult = strDefault;



		String strServerURL = GetSystemProperty("ro.otaupdate.server.url");

		if (strServerURL != "") { // System Property

			strResult = strServerURL.trim();

			if (!strResult.toLowerCase().startsWith("http://")) {

				strResult = "http://" + strResult;

			}



			if (!strResult.endsWith("/")) {

				strResult += "/";

			}



			Log.i("OTAUpdate",

					"[CDAHandler] Get OTA-update-server from System Property: "

							+ strResult);

		} else {

			NodeList objNode = GetNodeList(context, "OTA-update-server");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				strResult = objNode.item(0).getFirstChild().getNodeValue()

						.trim();



				if (!strResult.toLowerCase().startsWith("http://")) {

					strResult = "http://" + strResult;

				}



				if (!strResult.endsWith("/")) {

					strResult += "/";

				}



				Log.i("OTAUpdate",

						"[CDAHandler] Get OTA-update-server from CDA: "

								+ strResult);



			} else {

				// The profile is loaded only on the first call that falls through to this branch;
				// later calls reuse the stored flags and map.
				if(!mIsOneImageRead){
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null && sProfileMap.get("OTA-update-server") != null){
					strResult = sProfileMap.get("OTA-update-server");

					if (!strResult.toLowerCase().startsWith("http://")) {

						strResult = "http://" + strResult;

					}



					if (!strResult.endsWith("/")) {

						strResult += "/";

					}
				}


			}

		}



		return strResult;

	}



	/**
	 * Uses the same three-source order. Property and XML values are trimmed and lowercased, while
	 * the profile value is returned as stored.
	 */
	public static String GetServerType(Context context, String strDefault) {



		String strResult = strDefault;



		String strServerType = GetSystemProperty("ro.otaupdate.server.type");

		if (strServerType != "") { // System Property

			strResult = strServerType.trim().toLowerCase();

			Log.i("OTAUpdate",

					"[CDAHandler] Get OTA-server-type from System Property: "

							+ strResult);

		} else {

			NodeList objNode = GetNodeList(context, "OTA-server-type");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {

				strResult = objNode.item(0).getFirstChild().getNodeValue()

						.trim().toLowerCase();

				Log.i("OTAUpdate",

						"[CDAHandler] Get OTA-server-type from CDA: "

								+ strResult);

			} else {

				if(!mIsOneImageRead){
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null && sProfileMap.get("OTA-server-type") != null){
					strResult = sProfileMap.get("OTA-server-type");
				}

			}

		}



		return strResult;

	}



	/**
	 * The result comes only from the resolved check interval, with "0" as fallback. Any value
	 * other than "0", such as "24", gives true; no source at all gives false.
	 */
	public static boolean GetAutoUpdate(Context context, boolean blDefault) {



		return !GetCheckInterval(context, "0").equals("0");

	}



	/**
	 * Returns the interval as text. The property value is trimmed and lowercased, the XML value is
	 * trimmed, and a profile value is used only when its key is present.
	 */
	public static String GetCheckInterval(Context context, String strDefault) {



		String strResult = strDefault;



		String strCheckInterval = GetSystemProperty("ro.otaupdate.check.interval");

		if (strCheckInterval != "") { // System Property

			strResult = strCheckInterval.trim().toLowerCase();

			Log.i("OTAUpdate",

					"[CDAHandler] Get check-interval from System Property: "

							+ strResult);

		} else {

			NodeList objNode = GetNodeList(context, "check-interval");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {

				strResult = objNode.item(0).getFirstChild().getNodeValue()

						.trim();

				Log.i("OTAUpdate",

						"[CDAHandler] Get check-interval from CDA: "

								+ strResult);

			} else {
				if(!mIsOneImageRead){
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null && sProfileMap.get("check-interval") != null){
					strResult = sProfileMap.get("check-interval");
				}
			}

		}



		return strResult;

	}



	/**
	 * Turns the download-setting code into a Wi-Fi-only flag: "0" or "2" gives true, and anything
	 * else, including the fallback "1", gives false.
	 */
	public static boolean GetWiFiOnly(Context context, boolean blDefault) {



		String strDownloadSetting = GetDownloadSetting(context, "1");

		return strDownloadSetting.equals("0")

				|| strDownloadSetting.equals("2");

	}



	/**
	 * Returns the raw download-setting code, which GetWiFiOnly interprets.
	 */
	public static String GetDownloadSetting(Context context, String strDefault) {



		String strResult = strDefault;



		String strDownloadSetting = GetSystemProperty("ro.otaupdate.download.setting");

		if (strDownloadSetting != "") { // System Property

			strResult = strDownloadSetting.trim().toLowerCase();

			Log.i("OTAUpdate",

					"[CDAHandler] Get download-setting from System Property: "

							+ strResult);

		} else {

			NodeList objNode = GetNodeList(context, "download-setting");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {

				strResult = objNode.item(0).getFirstChild().getNodeValue()

						.trim();

				Log.i("OTAUpdate",

						"[CDAHandler] Get download-setting from CDA: "

								+ strResult);

			} else {
				if (!mIsOneImageRead) {
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null && sProfileMap.get("download-setting") != null){
					strResult = sProfileMap.get("download-setting");
				}
			}

		}



		return strResult;

	}



	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so other text gives false. On the
	 * profile path a missing key yields null and therefore false, not blDefault.
	 */
	public static boolean GetShowURLMenu(Context context, boolean blDefault) {



		boolean blResult = blDefault;



		String strShowURLMenu = GetSystemProperty("ro.otaupdate.show.url.menu");

		if (strShowURLMenu != "") { // System Property

			blResult = Boolean.parseBoolean(strShowURLMenu.trim());



			Log.i("OTAUpdate",

					"[CDAHandler] Get show-URL-menu from System Property: "

							+ blResult);

		} else {

			NodeList objNode = GetNodeList(context, "show-URL-menu");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				String strResult = objNode.item(0).getFirstChild()

						.getNodeValue().trim();

				blResult = Boolean.parseBoolean(strResult);



				Log.i("OTAUpdate",

						"[CDAHandler] Get show-URL-menu from CDA: " + blResult);

			} else {
				if (!mIsOneImageRead) {
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null){

					blResult = Boolean.parseBoolean(sProfileMap.get("show-URL-menu"));

				}
			}

		}



		return blResult;

	}



	/**
	 * Unlike GetShowURLMenu, the profile value replaces blDefault only when the key is present.
	 */
	public static boolean GetSupportCache(Context context, boolean blDefault) {



		boolean blResult = blDefault;



		String strSupportCache = GetSystemProperty("ro.otaupdate.support.cache");

		if (strSupportCache != "") { // System Property

			blResult = Boolean.parseBoolean(strSupportCache.trim());



			Log.i("OTAUpdate",

					"[CDAHandler] Get support-cache-storage from System Property: "

							+ blResult);

		} else {

			NodeList objNode = GetNodeList(context, "support-cache-storage");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				String strResult = objNode.item(0).getFirstChild()

						.getNodeValue().trim();

				blResult = Boolean.parseBoolean(strResult);



				Log.i("OTAUpdate",

						"[CDAHandler] Get support-cache-storage from CDA: "

								+ blResult);

			} else {
				if (!mIsOneImageRead) {
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null && sProfileMap.get("support-cache-storage") != null){

					blResult = Boolean.parseBoolean(sProfileMap.get("support-cache-storage"));

				}
			}

		}



		return blResult;

	}



	/**
	 * Picks a wireless label from two properties in turn, then the XML, then the profile. For
	 * either property, "false" maps to "Wi-Fi" and "true" to "WLAN", while any other non-empty
	 * value keeps strDefault.
	 */
	public static String GetWiFiCharacter(Context context, String strDefault) {



		String strResult = strDefault;



		// The value is lowercased before matching, so "TRUE" also selects "WLAN".
		String strWiFiCharacter = GetSystemProperty("ro.otaupdate.wifi.wapi").trim().toLowerCase();

		if (strWiFiCharacter != "") { // System Property

			if (strWiFiCharacter.equals("false")) { // Wi-Fi

				strResult = "Wi-Fi";

			} else if (strWiFiCharacter.equals("true")) { // WLAN

				strResult = "WLAN";

			}

			Log.i("OTAUpdate",

					"[CDAHandler] Get OTA-wifi-character from System Property: "

							+ strResult);

		}else{

			strWiFiCharacter = GetSystemProperty("wifi.wapi.supported").trim().toLowerCase();

			if (strWiFiCharacter != "") { // System Property

				if (strWiFiCharacter.equals("false")) { // Wi-Fi

					strResult = "Wi-Fi";

				} else if (strWiFiCharacter.equals("true")) { // WLAN

					strResult = "WLAN";

				}

				Log.i("OTAUpdate",

						"[CDAHandler] Get OTA-wifi-character from System Property: "

								+ strResult);

			}else{

				NodeList objNode = GetNodeList(context, "OTA-wifi-character");



				if (objNode != null && objNode.getLength() > 0

						&& objNode.item(0).getFirstChild() != null) {



					strResult = objNode.item(0).getFirstChild().getNodeValue()

							.trim();



					Log.i("OTAUpdate",

							"[CDAHandler] Get OTA-wifi-character from CDA: "

									+ strResult);

				} else {
					if (!mIsOneImageRead) {
						getCDAOneImageConfigration(context);
					}
					if(mIsOneImage && sProfileMap != null && sProfileMap.get("OTA-wifi-character") != null){

						strResult = sProfileMap.get("OTA-wifi-character");

					}
				}

			}

		}



		return strResult;

	}



	/**
	 * Returns whether the 3G module is enabled, the inverse of a disable flag. A property "true"
	 * gives false, and any other property text gives true. Otherwise the config item is read with
	 * !blDefault as its default and negated, so a failed reflection call returns blDefault. The
	 * logs print the disable flag, !blResult.
	 */
	public static boolean Get3GModule(boolean blDefault) {



		boolean blResult = false;



		String str3GModule = GetSystemProperty("ro.otaupdate.disable.3g").trim().toLowerCase();

		if (str3GModule != "") { // System Property

			blResult = !Boolean.parseBoolean(str3GModule);



			Log.i("OTAUpdate",

					"[CDAHandler] Get NETWORK_DISABLE_3G_MODULE from System Property: "

							+ !blResult);

		} else {

			// Both the default passed in and the value returned are negated, because the config
			// item stores "disable" while this method reports "enabled".
			blResult = !GetFIHConfig("NETWORK_DISABLE_3G_MODULE", !blDefault);



			Log.i("OTAUpdate",

					"[CDAHandler] Get NETWORK_DISABLE_3G_MODULE from CDA: "

							+ !blResult);

		}



		return blResult;

	}



	/**
	 * Uses the same three-source pattern. On the profile path a missing "command-use-path" key
	 * gives false.
	 */
	public static boolean GetCommandUsePath(Context context, boolean blDefault) {



		boolean blResult = blDefault;



		String strUsePath = GetSystemProperty("ro.otaupdate.command.use.path");

		if (strUsePath != "") { // System Property

			blResult = Boolean.parseBoolean(strUsePath.trim());



			Log.i("OTAUpdate",

					"[CDAHandler] Get command-use-path from System Property: "

							+ blResult);

		} else {

			NodeList objNode = GetNodeList(context, "command-use-path");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				String strResult = objNode.item(0).getFirstChild()

						.getNodeValue().trim();

				blResult = Boolean.parseBoolean(strResult);



				Log.i("OTAUpdate",

						"[CDAHandler] Get command-use-path from CDA: "

								+ blResult);

			} else {
				if (!mIsOneImageRead) {
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null){

					blResult = Boolean.parseBoolean(sProfileMap.get("command-use-path"));

				}
			}

		}



		return blResult;

	}



	/**
	 * Uses the same pattern. A missing "auto-download" key in the profile map gives false,
	 * overriding blDefault.
	 */
	public static boolean GetAutoDownload(Context context, boolean blDefault) {



		boolean blResult = blDefault;



		String strAutoDownload = GetSystemProperty("ro.otaupdate.auto.download");

		if (strAutoDownload != "") { // System Property

			blResult = Boolean.parseBoolean(strAutoDownload.trim());



			Log.i("OTAUpdate",

					"[CDAHandler] Get auto-download from System Property: "

							+ blResult);

		} else {

			NodeList objNode = GetNodeList(context, "auto-download");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				String strResult = objNode.item(0).getFirstChild()

						.getNodeValue().trim();

				blResult = Boolean.parseBoolean(strResult);



				Log.i("OTAUpdate",

						"[CDAHandler] Get auto-download from CDA: " + blResult);

			} else {
				if (!mIsOneImageRead) {
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null){

					blResult = Boolean.parseBoolean(sProfileMap.get("auto-download"));

				}
			}

		}



		return blResult;

	}



	/**
	 * Calls SystemProperties.get(key, "") through reflection, since that class is not in the
	 * public SDK. An unset key returns the supplied "", and a reflection failure also leaves "".
	 */
	public static String GetSystemProperty(String strKey) {



		String strResult = "";



		try {

			// SystemProperties
			Class<?> classProperty = Class.forName("android.os.SystemProperties");



			// get
			Method method = classProperty.getMethod("get", String.class,

					String.class);





			strResult = (String)method.invoke(null, strKey, "");



		} catch (Exception e) {

			e.printStackTrace();

		}



		return strResult;

	}



	/**
	 * Calls the hidden SystemProperties.set to write "1" to a fixed property. Any failure is
	 * printed and ignored.
	 */
	public static void CheckRootComputation() {



		try {

			Class<?> classProperty = Class.forName("android.os.SystemProperties");



			// set
			Method method = classProperty.getMethod("set", String.class,

					String.class);





			method.invoke(null, "sys.fih.check", "1");



		} catch (Exception e) {

			e.printStackTrace();

		}

	}



	/**
	 * Reads the property, then the XML "disable-roaming" element, then the profile key. Only text
	 * equal to "true", ignoring case, gives true.
	 */
	public static boolean GetRoamingRestriction(Context context, boolean blDefault) {



		boolean blResult = blDefault;



		String strRoamingRestriction = GetSystemProperty("ro.otaupdate.disable.roaming");

		if (strRoamingRestriction != "") { // System Property

			blResult = Boolean.parseBoolean(strRoamingRestriction);



			Log.i("OTAUpdate",

					"[CDAHandler] Get roaming restriction from System Property: "

							+ blResult);

		} else {

			NodeList objNode = GetNodeList(context, "disable-roaming");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				String strResult = objNode.item(0).getFirstChild()

						.getNodeValue().trim();

				blResult = Boolean.parseBoolean(strResult);



				Log.i("OTAUpdate",

						"[CDAHandler] Get roaming restriction from CDA: "

								+ blResult);

			} else {
				if(!mIsOneImageRead){
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null){
					blResult = Boolean.parseBoolean(sProfileMap.get("disable-roaming"));
				}
			}

		}



		return blResult;

	}



	/**
	 * Returns "" when neither the property nor the XML gives a host. On the profile path a missing
	 * key returns null, because HashMap.get gives null.
	 */
	public static String GetProxyHost(Context context) {

		String strProxyHost = "";

		String strHostInProperty = GetSystemProperty("ro.otaupdate.proxy.host");

		if (strHostInProperty != "") {

			strProxyHost = strHostInProperty;

			Log.i("OTAUpdate",

					"[CDAHandler] Get proxy host from System Property: "

							+ strProxyHost);



		} else {

			NodeList objNode = GetNodeList(context, "OTA-proxy-host");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				strProxyHost = objNode.item(0).getFirstChild()

						.getNodeValue().trim();



				Log.i("OTAUpdate",

						"[CDAHandler] Get proxy host from CDA: " + strProxyHost);

			} else {
				if (!mIsOneImageRead) {
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null){
					strProxyHost = sProfileMap.get("OTA-proxy-host");
				}

			}



		}

		return strProxyHost;

	}



	/**
	 * Returns the proxy port as an int. The property value goes through Integer.valueOf outside
	 * any try, so non-numeric text there throws NumberFormatException to the caller. On the XML
	 * and profile paths, unparsable or absent text gives -1.
	 */
	public static int GetProxyPort(Context context) {

		String strProxyPort = "";

		String strPortInProperty = GetSystemProperty("ro.otaupdate.proxy.port");

		int result;

		if (strPortInProperty != "") {

			strProxyPort = strPortInProperty;

			Log.i("OTAUpdate",

					"[CDAHandler] Get proxy port from System Property: "

							+ strProxyPort);

			result = Integer.valueOf(strProxyPort);



		} else {

			NodeList objNode = GetNodeList(context, "OTA-proxy-port");

			if (objNode != null && objNode.getLength() > 0

					&& objNode.item(0).getFirstChild() != null) {



				strProxyPort = objNode.item(0).getFirstChild()

						.getNodeValue().trim();



				Log.i("OTAUpdate",

						"[CDAHandler] Get proxy port from CDA: " + strProxyPort);

			}

			// The profile is consulted only when the XML gave nothing. For example, an XML value "
			// 8080 " trims to "8080", skips this block, and parses to 8080.
			if(strProxyPort == ""){

				if (!mIsOneImageRead) {
					getCDAOneImageConfigration(context);
				}
				if(mIsOneImage && sProfileMap != null){
					// A missing key puts null here; parseInt then throws, so the result stays -1.
					strProxyPort = sProfileMap.get("OTA-proxy-port");
				}
				if(strProxyPort == ""){
					return -1;
				}
			}


			result = -1;
			try {
				result =  Integer.parseInt(strProxyPort);
			} catch (Exception e) {
			}

		}
		
		
		return result;

	}

	//***************************************************
	//Support one image new projects.
	public static void getCDAOneImageConfigration(Context context) {

		// Decides whether the one-image profile applies and, if so, fills sProfileMap from the
		// profile file that best matches the device's brand, carrier and locale.
		TypedValue outValue = new TypedValue();
		Resources res = context.getResources();
		try{
			// A missing resource throws here. outValue then stays empty, so the checks below also
			// leave mIsOneImage false.
			res.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);
		} catch(Exception e) {
			mIsOneImage = false;
		}
		if (outValue.equals(null)) {
			mIsOneImage = false;
		} else if (outValue.coerceToString() == null) {
			mIsOneImage = false;
		} else {
			if (outValue.coerceToString().equals("true")) {
				mIsOneImage = true;
			} else {
				mIsOneImage = false;
			}
		}
		if(mIsOneImage){
			res.getValue("@FIHCDAOneImage@getProfileInfo", outValue, false);
			// Extracts brand, carrier and locale from the profile info string; getCDAProfileName
			// then scores them against the profile index to choose a file name.
			CdaProfileInfo cdaProfInfo = parserCDAProfileInfoWithPullParser(outValue.coerceToString().toString());
			String fileName = getCDAProfileName(context, cdaProfInfo);
			// The name is resolved as "package:xml/name". getIdentifier returns 0 when no such
			// resource exists, and sProfileMap is then left as it was.
			String resString = context.getPackageName()+":xml/"+fileName;
			int resXml=res.getIdentifier(resString, null, null);
			Log.i("OTAUpdate", "parserCDAProfileInfoWithPullParser() resString = " + resString + " resXml = " + resXml );
			if (resXml != 0)
				parserProfile(context, resXml);

		}

		// Reached only if the steps above finish without throwing. An exception from the profile
		// steps propagates and leaves the flag false, so a later getter tries again.
		mIsOneImageRead = true; 

	}

	/**
	 * Walks the resource's pull events and stores tag/text pairs in a fresh map. For <a>x</a>, the
	 * events START a, TEXT x and END a store a to x. An end tag with no text since the last start
	 * tag stores its own name with "". Otherwise the last start tag's name is stored with the last
	 * text seen.
	 */
	private static void parserProfile(Context context, int resXml){
		String xmlTag = "";
		String xmlText = "";
		Log.i("OTAUpdate", "parserProfile() Begin");
		// The old map is discarded first, so no entries from an earlier profile survive.
		sProfileMap = null;
		sProfileMap = new HashMap<String, String>();
		XmlResourceParser xrp = context.getResources().getXml(resXml);
		try {
			int eventType = xrp.getEventType();
			boolean blHaveValue = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					Log.i("OTAUpdate", "Start tag "+xrp.getName());
					xmlTag = xrp.getName();
					// Cleared on each start tag, so text from a previous element does not count
					// for this one.
					blHaveValue = false;
				} else if(eventType == XmlPullParser.END_TAG) {
					if(!blHaveValue){
						xmlTag = xrp.getName();
						xmlText = "";
						sProfileMap.put(xmlTag, xmlText);
						eventType = xrp.next();
						continue;
					}
					Log.i("OTAUpdate", "End tag "+xrp.getName() + " xmlTag : " + xmlTag + " xmlText : " + xmlText);
					if(!TextUtils.isEmpty(xmlTag))
					sProfileMap.put(xmlTag, xmlText);

				} else if(eventType == XmlPullParser.TEXT) {
					Log.i("OTAUpdate",  "Text "+xrp.getText());
					xmlText = xrp.getText();
					blHaveValue = true;
				}
				eventType = xrp.next();
			}
		} catch (IOException eIO){
			Log.i("OTAUpdate", "parser exception:", eIO);
			return;
		} catch (Exception e) {
			Log.i("OTAUpdate", "parser exception:", e);
			return;
		} finally {
			// Runs on both normal and failed parses, releasing the resource parser.
			if (xrp != null)
				xrp.close();
		}
		Log.i("OTAUpdate", "parserProfile() End");

	}

	/**
	 * Fills brand, carrier and locale from end tags of those names, matched ignoring case, each
	 * taking the most recent text event. Absent tags leave their field null, and null input
	 * returns an object with all fields null. Any parse failure returns null instead.
	 */
	private static CdaProfileInfo parserCDAProfileInfoWithPullParser(String xmlstr){

		String xmlText = "";
		CdaProfileInfo profileInfo = new CdaProfileInfo();
		Log.i("OTAUpdate", "parserCDAProfileInfoWithPullParser() Begin xmlstr = " + xmlstr);
		if(null != xmlstr && "" != xmlstr) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput( new StringReader ( xmlstr ) );
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					if(eventType == XmlPullParser.START_TAG) {
						Log.i("OTAUpdate", "Start tag "+xpp.getName());
					} else if(eventType == XmlPullParser.END_TAG) {

						String xmlTag = xpp.getName();
						Log.i("OTAUpdate", "End tag "+xpp.getName());
						// xmlText is not reset per element, so an empty <Brand/> takes whatever
						// text came before it.
						if(xmlTag.compareToIgnoreCase("Brand") == 0){
							Log.i("OTAUpdate", "set vale = " + xmlText);
							profileInfo.strBrand = xmlText;
						}else if(xmlTag.compareToIgnoreCase("Carrier") == 0){
							Log.i("OTAUpdate", "set vale = " + xmlText);
							profileInfo.strCarrier = xmlText;
						}else if(xmlTag.compareToIgnoreCase("Locale") == 0){
							Log.i("OTAUpdate", "set vale = " + xmlText);
							profileInfo.strLocale = xmlText;
						}

					} else if(eventType == XmlPullParser.TEXT) {
						Log.i("OTAUpdate",  "Text "+xpp.getText());
						xmlText = xpp.getText();
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException eParse) {
				Log.i("OTAUpdate", "parser exception:", eParse);
				return null;
			} catch (IOException eIO){
				Log.i("OTAUpdate", "parser exception:", eIO);
				return null;
			} catch (Exception e) {
				Log.i("OTAUpdate", "parser exception:", e);
				return null;
			}
		}
		Log.i("OTAUpdate", "strBrand = " + profileInfo.strBrand + " strCarrier = " + profileInfo.strCarrier + " strLocale = " + profileInfo.strLocale);
		Log.i("OTAUpdate", "parserCDAProfileInfoWithPullParser() End");
		return profileInfo;
	}

	/**
	 * Scans the profile index; each Profile-Info element with at least three attributes supplies
	 * brand, carrier and locale, and its text is the candidate file name. A match of all three,
	 * ignoring case, returns at once. Otherwise a case-sensitive generic marker earns half credit:
	 * brand 100 or 50, locale 10 or 5, carrier 1 or 0.5. Only a strictly higher score replaces the
	 * pick, so ties keep the earlier entry, and if every score is 0 the result is "".
	 */
	private static String getCDAProfileName(Context context, CdaProfileInfo profInfo) {
		String xmlTag = "";
		String xmlText = "";
		String strFileName = "";
		String attrBrandVal = "";
		String attrCarrierVal = "";
		String attrLocalVal = "";
		float fWeight = 0;

		Log.i("OTAUpdate", "getCDAProfileName() Begin");
		XmlResourceParser xrp = context.getResources().getXml(R.xml.profile);
		try {
			int eventType = xrp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG) {
					Log.i("OTAUpdate", "Start tag "+xrp.getName());
					xmlTag = xrp.getName();
					// Attributes are read with a null namespace. An element with fewer than three
					// attributes keeps the previous entry's values.
					if(xmlTag.compareToIgnoreCase("Profile-Info") == 0){
						Log.i("OTAUpdate", "Atri Count "+xrp.getAttributeCount());
						if(xrp.getAttributeCount() >= 3){
							attrBrandVal = xrp.getAttributeValue(null, "Brand");
							attrCarrierVal = xrp.getAttributeValue(null, "Carrier");
							attrLocalVal = xrp.getAttributeValue(null, "Locale");
							Log.i("OTAUpdate", "attrBrandVal = " + attrBrandVal + " attrCarrierVal = " + attrCarrierVal + " attrLocalVal = " + attrLocalVal);
						}
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					Log.i("OTAUpdate", "End tag "+xrp.getName());

					// xmlTag holds the last start tag, so this branch fires when a Profile-Info
					// element closes, after its text has set xmlText.
					if(xmlTag.compareToIgnoreCase("Profile-Info") == 0){
						Log.i("OTAUpdate", "strBrand = " + profInfo.strBrand + " strCarrier = " + profInfo.strCarrier + " strLocale = " + profInfo.strLocale);
						// Null fields in profInfo, or a null profInfo, throw NullPointerException
						// here, which the generic handler below turns into a null return.
						if(profInfo.strBrand.compareToIgnoreCase(attrBrandVal) == 0 &&
								profInfo.strCarrier.compareToIgnoreCase(attrCarrierVal) == 0 &&
								profInfo.strLocale.compareToIgnoreCase(attrLocalVal) == 0){
							strFileName = xmlText;
							// Leaving the loop skips the remaining entries, and the finally block
							// still closes the parser.
							break;
						} else {
							//need to match the most
							int iBrandWeight = 100;
							int iCarrierWeight = 1;
							int iLocaleWeight = 10;
							float fTotalWeight = 0;
							if(profInfo.strBrand.compareToIgnoreCase(attrBrandVal) == 0){
								fTotalWeight = fTotalWeight + iBrandWeight;
							} else if(attrBrandVal.equals("FIH Generic")) {
								// Integer division gives 50.
								fTotalWeight = fTotalWeight + iBrandWeight/2;
							}

							if(profInfo.strCarrier.compareToIgnoreCase(attrCarrierVal) == 0){
								fTotalWeight = fTotalWeight + iCarrierWeight;
							} else if(attrCarrierVal.equals("FIH Generic")){
								// Float division keeps the half credit at 0.5; integer division
								// would have made it 0.
								fTotalWeight = fTotalWeight + iCarrierWeight/2.0F;
							}

							if(profInfo.strLocale.compareToIgnoreCase(attrLocalVal) == 0){
								fTotalWeight = fTotalWeight + iLocaleWeight;
							} else if(attrLocalVal.equals("FIH Generic")){
								fTotalWeight = fTotalWeight + iLocaleWeight/2;
							}

							// Example: for device values (A, B, C), an entry (A, generic, D)
							// scores 100 + 0.5 = 100.5. An entry (generic, B, C) scores 50 + 1 +
							// 10 = 61, so the first entry's file wins.
							if(fTotalWeight > fWeight){
								fWeight = fTotalWeight;
								strFileName = xmlText;
							}
						}
					}
				} else if(eventType == XmlPullParser.TEXT) {
					Log.i("OTAUpdate",  "Text "+xrp.getText());
					xmlText = xrp.getText();
				}
				eventType = xrp.next();
			}
		} catch (IOException eIO){
			Log.i("OTAUpdate", "parser exception:", eIO);
			return null;
		} catch (Exception e) {
			Log.i("OTAUpdate", "parser exception:", e);
			return null;
		} finally {
			if (xrp != null)
				xrp.close();
		}
		Log.i("OTAUpdate", "getCDAProfileName() End");
		return strFileName;
	}


}
