/*
 * Gathers this device's software and telephony identity once, into a single lazily created
 * instance, and serves it to the update logic. The constructor first tries to parse /proc/fver. If
 * that fails it falls back to /system/build_proj, /system/build_id and /system/etc/fver. It then
 * adds a CDA serial from resources, SIM, density, SKU and company-group values, and finally builds
 * a user-agent template from all of them. Query helpers turn the cached fields into condition
 * strings or key/value entries for finding current and newer software. GetDeviceID and
 * ReloadMccMnc re-read telephony on each call; when a value changes they rebuild the user agent
 * and rewrite the stored preferences through KeepInfoToFile.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import com.melrolia.OTAUpdate.Services.DictionaryEntry;
import com.melrolia.OTAUpdate.WebService.ServerProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DeviceInfo
{
	/**
	 * Created once by GetInstance and never replaced, so every field read in the constructor lasts
	 * for the life of the process. The exceptions are the device ID, MCC and MNC, which the reload
	 * paths refresh.
	 */
	private static DeviceInfo m_Instance = null;
	private OTAUtils m_utils = null;
	private TelephonyManager m_objTelManager = null;
	private String m_strInternalModel = "";
	private String m_strImageID = "";
	private String m_strVersion = "";
	private String m_strSubVersion = "";
	private String m_strCDAVersion = "";
	private String m_strBuildModel = Build.MODEL;
	private String m_strBuildNumber = Build.DISPLAY;
	/**
	 * Field initialisers run before the constructor body, so model, display build and serial are
	 * already set when GetUserAgent(Context) falls back to the serial.
	 */
	private String m_strSerialNumber = CDAHandler.GetSystemProperty("ro.serialno");
	private String m_strDeviceID = "";
	private String m_strMCC = "";
	private String m_strMNC = "";
	private String m_strDensity = "";
	private String m_strSKUID = "";
	private String m_strCompanyGroup = "";
	/**
	 * Holds a template that still contains two %s placeholders, Net and Lang; GetUserAgent() fills
	 * them on each call, so this value is never sent as is.
	 */
	private String m_strUserAgent = "";
	
	private Context m_context;

	/**
	 * Leaves context, utils and telephony unset; the shown code creates instances only through the
	 * Context constructor below.
	 */
	private DeviceInfo()
	{
	}
	
	private DeviceInfo(Context context) 
	{
		m_context = context;
		m_utils = OTAUtils.GetInstance(m_context);
		m_objTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The build_proj and build_id parsing, and the separate sub-version lookup, run only when
		// /proc/fver could not be parsed completely.
		if (!ReadInfoFromFver())
		{
			String strBuildinfo = GetBuildInfo();
			int iStart = 0;
			// Example: a first line "ABC_0456_01_23" gives model "ABC", image "0456" and version
			// "0123", with underscores after the image removed. A line with no underscore becomes
			// the whole model, and image and version come from build_id instead.
			int iIndex = strBuildinfo.indexOf("_", iStart);
			if (iIndex == -1)
			{
				m_strInternalModel = strBuildinfo;
				Log.i("OTAUpdate", "[DeviceInfo] Read from build_id");
				String strBuildVersion = GetBuildVersion();
				strBuildVersion = strBuildVersion.replace("_", "");
				// Example: build_id "0456_0123" becomes "04560123", giving image "0456" and
				// version "0123". Any length other than 8 leaves both empty.
				if (strBuildVersion.length() == 8)
				{
					m_strImageID = strBuildVersion.substring(0, 4);
					m_strVersion = strBuildVersion.substring(4, 8);
				}
			}
			else
			{
				m_strInternalModel = strBuildinfo.substring(iStart, iIndex);
				Log.i("OTAUpdate", "[DeviceInfo] Read from build_proj");
				
				iStart = iIndex + 1;
				iIndex = strBuildinfo.indexOf("_", iStart);
				// With only one underscore in the line, image ID and version stay empty.
				if (iIndex != -1)
				{
					m_strImageID = strBuildinfo.substring(iStart, iIndex);
					iStart = iIndex + 1;
					m_strVersion = strBuildinfo.substring(iStart);
					m_strVersion = m_strVersion.replace("_", "");
				}
			}
		
			m_strSubVersion = GetBuildSubVersion();
		}
		
		// The CDA serial is read whichever source supplied the build fields.
		m_strCDAVersion = GetCDASerialNumber();
		
		m_strDeviceID = m_objTelManager.getDeviceId();
		
		// The SIM operator string is MCC followed by MNC. For example, "310260" gives MCC "310"
		// and MNC "260". A null or shorter string leaves both empty.
		String strOperator = m_objTelManager.getSimOperator();
		if (strOperator != null)
		{
            if (strOperator.length() >= 3)
			{
                m_strMCC = strOperator.substring(0, 3);
            }
			if (strOperator.length() > 3)
			{
                m_strMNC = strOperator.substring(3);
            }
        }
		
		m_strDensity = GetDensity(m_context.getResources().getDisplayMetrics().densityDpi);
		
		m_strSKUID = GetSKUIDfromCDALog();

		// The sutinfo value takes precedence; build_cust is read only when sutinfo gives null or
		// an empty string.
		m_strCompanyGroup = ReadInfoFromSutinfo();
		if(m_strCompanyGroup == null || m_strCompanyGroup.equals(""))
		    m_strCompanyGroup = GetBuildComapnyGroup();
		
		// Must run last, because the template embeds the model, version, SKU, company group,
		// device ID and MCC/MNC set above.
		m_strUserAgent = GetUserAgent(m_context);
		
		Log.i("OTAUpdate", "[DeviceInfo] m_strInternalModel: " + m_strInternalModel);
		Log.i("OTAUpdate", "[DeviceInfo] m_strImageID: " + m_strImageID);
		Log.i("OTAUpdate", "[DeviceInfo] m_strVersion: " + m_strVersion);
		Log.i("OTAUpdate", "[DeviceInfo] m_strSubVersion: " + m_strSubVersion);
		Log.i("OTAUpdate", "[DeviceInfo] m_strCDAVersion: " + m_strCDAVersion);
		Log.i("OTAUpdate", "[DeviceInfo] m_strBuildModel: " + m_strBuildModel);
		Log.i("OTAUpdate", "[DeviceInfo] m_strBuildNumber: " + m_strBuildNumber);
		Log.i("OTAUpdate", "[DeviceInfo] m_strSerialNumber: " + m_strSerialNumber);
		Log.i("OTAUpdate", "[DeviceInfo] m_strDeviceID: " + m_strDeviceID);
	    Log.i("OTAUpdate", "[DeviceInfo] m_strMCC: " + m_strMCC);
	    Log.i("OTAUpdate", "[DeviceInfo] m_strMNC: " + m_strMNC);
	    Log.i("OTAUpdate", "[DeviceInfo] m_strDensity: " + m_strDensity);
	    Log.i("OTAUpdate", "[DeviceInfo] m_strSKUID: " + m_strSKUID);
	    Log.i("OTAUpdate", "[DeviceInfo] m_strCompanyGroup: " + m_strCompanyGroup);
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. The singleton keeps the
	 * application context rather than the caller's context.
	 */
	public synchronized static DeviceInfo GetInstance(Context context)
	{
		if (m_Instance == null)
		{
			m_Instance = new DeviceInfo(context.getApplicationContext());
		}
		
		return m_Instance;
	}
	
	public String GetInternalModel()
	{
		return m_strInternalModel;
	}
	
	public String GetImageID()
	{
		return m_strImageID;
	}
	
	/**
	 * Example: version "0123", CDA "A1" and sub-version "05" give "0123.A105". With both CDA and
	 * sub-version empty the result is "0123.", and an empty version gives the localized
	 * unavailable text.
	 */
	public String GetVersion()
	{
		if (m_strVersion.length() == 0)
		{
			return m_context.getString(R.string.unavailable);
		}
		else
		{
			return m_strVersion + "." + m_strCDAVersion + m_strSubVersion;
		}
	}

	public String GetVersionWithoutCDA()
	{
		return m_strVersion;
	}
	
	public String GetSubVersion()
	{
		return m_strSubVersion;
	}
	
	public String GetCDAVersion()
	{
		return m_strCDAVersion;
	}
	
	public String GetBuildModel()
	{
		return m_strBuildModel;
	}
	
	public String GetSerialNumber()
	{
		return m_strSerialNumber;
	}
	
	/**
	 * Asks telephony for the ID on every call. A change, including to or from null, replaces the
	 * cached ID, rebuilds the user-agent template and rewrites the preferences file. An unchanged
	 * ID costs only the lookup.
	 */
	public String GetDeviceID()
	{
		boolean blReload = false;
		String strDeviceID = m_objTelManager.getDeviceId();

		if (strDeviceID == null)
		{
			if (m_strDeviceID != null)
			{
				m_strDeviceID = null;
				blReload = true;
			}
		}
		else if (!strDeviceID.equals(m_strDeviceID))
		{
			m_strDeviceID = strDeviceID;
			blReload = true;
		}
		
		if (blReload)
		{
			m_strUserAgent = GetUserAgent(m_context);
			KeepInfoToFile();
			Log.w("OTAUpdate", "[DeviceInfo] Reload m_strDeviceID: " + m_strDeviceID);
		}

		return m_strDeviceID;
	}
	
	/**
	 * Re-parses the SIM operator the same way as the constructor. An absent or short operator
	 * yields empty strings, which count as a change when the cached values were non-empty, for
	 * example after a SIM is removed.
	 */
	private void ReloadMccMnc()
	{
		boolean blReload = false;
		String strMCC = "";
		String strMNC = "";
		String strOperator = m_objTelManager.getSimOperator();
		if (strOperator != null)
		{
            if (strOperator.length() >= 3)
			{
                strMCC = strOperator.substring(0, 3);
            }
			if (strOperator.length() > 3)
			{
                strMNC = strOperator.substring(3);
            }
        }

		if (strMCC == null)
		{
			if (m_strMCC != null)
			{
				m_strMCC = null;
				blReload = true;
			}
		}
		else if (!strMCC.equals(m_strMCC))
		{
			m_strMCC = strMCC;
			blReload = true;
		}
		

		if (strMNC == null)
		{
			if (m_strMNC != null)
			{
				m_strMNC = null;
				blReload = true;
			}
		}
		else if (!strMNC.equals(m_strMNC))
		{
			m_strMNC = strMNC;
			blReload = true;
		}
		
		
		if (blReload)
		{
			m_strUserAgent = GetUserAgent(m_context);
			KeepInfoToFile();
			Log.w("OTAUpdate", "[DeviceInfo] Reload m_strMCC: " + m_strMCC);
			Log.w("OTAUpdate", "[DeviceInfo] Reload m_strMNC: " + m_strMNC);
		}
	}
	
	public String GetSimMCC()
	{
		// Each call re-reads the SIM, so calling both GetSimMCC and GetSimMNC can trigger the
		// reload check twice.
		ReloadMccMnc();
		return m_strMCC;
	}
	
	public String GetSimMNC()
	{
		ReloadMccMnc();
		return m_strMNC;
	}
	
	public String GetDensity()
	{
		return m_strDensity;
	}
	
	public String GetSKUID()
	{
		return m_strSKUID;
	}
	
	public String GetCompanyGroup()
	{
		return m_strCompanyGroup;
	}
	
	/**
	 * Maps the standard densityDpi buckets to their names. Any other value, for example 400, logs
	 * an error and returns an empty string.
	 */
	public String GetDensity(int iDensityDpi)
	{
		String strResult = "";
		switch(iDensityDpi) 
		{
		case 120:
			strResult = "ldpi";
			break;
		case 160:
			strResult = "mdpi";
			break;
		case 240:
			strResult = "hdpi";
			break;
		case 320:
			strResult = "xhdpi";
			break;
		case 213:
			strResult = "tvdpi";
			break;
		case 480:
			strResult = "xxhdpi";
			break;
		default:
			Log.e("OTAUpdate", "[DeviceInfo] Unknown iDensityDpi: " + iDensityDpi);
			break;
		}
		return strResult;
	}
	
	/**
	 * Example: a template with " Net:%s; Lang:%s)" and an active "MOBILE" network gives "
	 * Net:MOBILE; Lang:en-US)". With no active network the whole " Net:%s;" segment is cut out, so
	 * only the locale is substituted. A locale without a country yields "en-".
	 */
	@SuppressWarnings("deprecation")
	public String GetUserAgent()
	{
		String strUserAgent = m_strUserAgent;
		
		String strNetType = "";
		
		String strLocale = Locale.getDefault().getLanguage() + "-"  + Locale.getDefault().getCountry();

		ConnectivityManager connManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
		if (networkinfo != null)
			strNetType = networkinfo.getTypeName();
		
		if (strNetType == null || strNetType.replace(" ", "").equals(""))
		    return String.format(strUserAgent.replace(" Net:%s;", ""), strLocale);
		else
		    return String.format(strUserAgent, strNetType.replace(" ", ""), strLocale);
	}
	
	/**
	 * Builds a condition string that matches the installed software record. A non-empty
	 * sub-version selects the first form; otherwise the CDA serial decides between the second and
	 * third forms. The Enabled clause is appended only when utils reports only-enabled mode.
	 */
	public String GetCurrentSWConditions()
	{
		String strEnabled = "";
		if (m_utils.GetOnlyEnabled())
			strEnabled = " AND Enabled = 1";

		if (!m_strSubVersion.equals(""))
		{
			// The CDA clause accepts records with a blank CDAVersion as well as ones equal to this
			// device's serial.
			return String.format("InternalModel = '%s' AND ImageID = '%s' AND Version = '%s' AND SubVersion = '%s' AND (CDAVersion = '' OR CDAVersion = '%s') %s", m_strInternalModel, m_strImageID, m_strVersion, m_strSubVersion, m_strCDAVersion, strEnabled);
		}
		else if (m_strCDAVersion.equals(""))
		{
			return String.format("InternalModel = '%s' AND ImageID = '%s' AND Version = '%s' %s", m_strInternalModel, m_strImageID, m_strVersion, strEnabled);
		}
		else
		{
			return String.format("InternalModel = '%s' AND ImageID = '%s' AND Version = '%s' AND (CDAVersion = '' OR CDAVersion = '%s') %s", m_strInternalModel, m_strImageID, m_strVersion, m_strCDAVersion, strEnabled);
		}
	}
	
	/**
	 * Same form selection as GetCurrentSWConditions, but matches newer builds. A record is newer
	 * if it has a higher Version, or the same Version with a higher SubVersion, or a higher
	 * CDAVersion when there is no sub-version.
	 */
	public String GetNewSWConditions()
	{
		String strEnabled = "";
		if (m_utils.GetOnlyEnabled())
			strEnabled = " AND Enabled = 1";
		
		if (!m_strSubVersion.equals(""))
		{
			return String.format("InternalModel = '%s' AND ImageID = '%s' AND ((Version > '%s') OR (Version = '%s' AND SubVersion > '%s')) %s", m_strInternalModel, m_strImageID, m_strVersion, m_strVersion, m_strSubVersion, strEnabled);
		}
		else if (m_strCDAVersion.equals(""))
		{
			return String.format("InternalModel = '%s' AND ImageID = '%s' AND Version > '%s' %s", m_strInternalModel, m_strImageID, m_strVersion, strEnabled);
		}
		else
		{
			return String.format("InternalModel = '%s' AND ImageID = '%s' AND ((Version > '%s') OR (Version = '%s' AND CDAVersion > '%s')) %s", m_strInternalModel, m_strImageID, m_strVersion, m_strVersion, m_strCDAVersion, strEnabled);
		}
	}
	
	/**
	 * Returns the trimmed first line of /system/build_proj; a missing file, a read error or an
	 * empty file all give an empty string.
	 */
	protected String GetBuildInfo()
	{
		String strResult = "";
		try
		{
			BufferedReader objBuffRead = new BufferedReader(new FileReader("/system/build_proj"), 256);
			try
			{
				strResult = objBuffRead.readLine();
			}
			finally
			{
				objBuffRead.close();
			}
		}
		catch (IOException e)
		{
		}
		
		if (strResult == null)
			strResult = "";
		return strResult.trim();
	}
	
	/**
	 * Same contract as GetBuildInfo, but for /system/build_id.
	 */
	protected String GetBuildVersion()
	{
		String strResult = "";
		try
		{
			BufferedReader objBuffRead = new BufferedReader(new FileReader("/system/build_id"), 256);
			try
			{
				strResult = objBuffRead.readLine();
			}
			finally
			{
				objBuffRead.close();
			}
		}
		catch (IOException e)
		{
		}
		
		if (strResult == null)
			strResult = "";
		return strResult.trim();
	}
	
	/**
	 * Uses the second line of build_proj. If that is missing or empty, it takes the text between
	 * the last '-' and the last '.' of the first line of /system/etc/fver. For example,
	 * "X-Y-0042.bin" gives "0042".
	 */
	protected String GetBuildSubVersion()
	{
		String strResult = "";
		try
		{
			BufferedReader objBuffRead = new BufferedReader(new FileReader("/system/build_proj"), 256);
			try
			{
				// The sub-version is on the second line of build_proj
				objBuffRead.readLine();
				strResult = objBuffRead.readLine();
			}
			finally
			{
				objBuffRead.close();
			}
		}
		catch (IOException e)
		{
		}
		
		if (strResult == null || strResult.equals(""))
		{
			try
			{
				BufferedReader objBuffRead = new BufferedReader(new FileReader("/system/etc/fver"), 256);
				try
				{
					String strMlf = objBuffRead.readLine();
					if (strMlf == null)
						strMlf = "";

					int iStart = strMlf.lastIndexOf("-");
					int iEnd = strMlf.lastIndexOf(".");
					if (iStart != -1 && iEnd != -1)
					{
						Log.i("OTAUpdate", "[DeviceInfo] Read sub-version from fver");
						strResult = strMlf.substring(iStart + 1, iEnd);
					}
				}
				finally
				{
					objBuffRead.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		
		if (strResult == null)
			strResult = "";
		return strResult.trim();
	}
	
	/**
	 * Joins every line of /system/build_cust with '|'. For example, lines "12,C" and "34,O" give
	 * "12,C|34,O", the same shape ReadInfoFromSutinfo produces. An empty or missing file gives an
	 * empty string.
	 */
	protected String GetBuildComapnyGroup()
	{
		String strResult = "";
		try
		{
			BufferedReader objBuffRead = new BufferedReader(new FileReader("/system/build_cust"), 256);
			try
			{
                strResult = objBuffRead.readLine();
                String strNextResult = objBuffRead.readLine();
                while (strNextResult != null)
                {
                    strResult += "|" + strNextResult;
                    strNextResult = objBuffRead.readLine();
                }
			}
			finally
			{
				objBuffRead.close();
			}
		}
		catch (IOException e)
		{
		}
		
		if (strResult == null)
			strResult = "";
		return strResult.trim();
	}
	
	/**
	 * Tries two pairs of CDA resources in order: the second pair is used when the first pair's
	 * validity flag is not "true", or when the first pair is missing (NotFoundException). When a
	 * flag is "true", the matching information XML is parsed and the trimmed text of its first
	 * serial-number element is returned. Any other failure prints a stack trace and leaves the
	 * result empty.
	 */
	protected String GetCDASerialNumber()
	{
		String strResult = "";
		try
		{
			Resources objResources = m_context.getResources();
			TypedValue outValue = new TypedValue();
			objResources.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);
			if (outValue.coerceToString().equals("true"))
			{
				objResources.getValue("@FIHCDAOneImage@getCdaInformation", outValue, false);
				String stringXml = outValue.coerceToString().toString();
				if(stringXml != null && !stringXml.trim().equals(""))
				{
					DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder objBuilder = objFactory.newDocumentBuilder();
					Document objDoc = objBuilder.parse(new InputSource(new StringReader(stringXml)));
					NodeList objNode = objDoc.getDocumentElement().getElementsByTagName( "serial-number" );
					if (objNode != null)
					{
						strResult = objNode.item(0).getFirstChild().getNodeValue().trim();
					}
				}
			}
			else
			{
				objResources.getValue("@FIHCDA@isCDAValid", outValue, false);
				if (outValue.coerceToString().equals("true"))
				{
					objResources.getValue("@FIHCDA@getCdaInformation", outValue, false);
					
					String stringXml = outValue.coerceToString().toString();
					if(stringXml != null && !stringXml.trim().equals(""))
					{
						DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder objBuilder = objFactory.newDocumentBuilder();
						Document objDoc = objBuilder.parse(new InputSource(new StringReader(stringXml)));
						NodeList objNode = objDoc.getDocumentElement().getElementsByTagName( "serial-number" );
						if (objNode != null)
						{
							strResult = objNode.item(0).getFirstChild().getNodeValue().trim();
						}
					}
				}
			}
		}
		catch(Resources.NotFoundException e) 
		{
			try 
			{
				Resources objResources = m_context.getResources();
				TypedValue outValue = new TypedValue();
				
				objResources.getValue("@FIHCDA@isCDAValid", outValue, false);
				if (outValue.coerceToString().equals("true"))
				{
					objResources.getValue("@FIHCDA@getCdaInformation", outValue, false);
					String stringXml = outValue.coerceToString().toString();
					if(stringXml != null && !stringXml.trim().equals(""))
					{
						DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder objBuilder = objFactory.newDocumentBuilder();
						Document objDoc = objBuilder.parse(new InputSource(new StringReader(stringXml)));
						NodeList objNode = objDoc.getDocumentElement().getElementsByTagName( "serial-number" );
						if (objNode != null)
						{
							strResult = objNode.item(0).getFirstChild().getNodeValue().trim();
						}
					}
				}
			} 
			catch (Exception e2) 
			{
				e2.printStackTrace();
			}
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}
		
		if (strResult == null)
			strResult = "";
		
		return strResult.trim();
	}
	
	public boolean GetRootStatus()
	{
		boolean blResult = false;
		
		return blResult;
	}
	
	/**
	 * Returns the first line of /hidden/data/CDALog/ID untrimmed, unlike the other readers; a
	 * missing or empty file gives an empty string.
	 */
	protected String GetSKUIDfromCDALog()
	{
		String strSKUID = "";
		try
		{
			BufferedReader objBuffRead = new BufferedReader(new FileReader("/hidden/data/CDALog/ID"), 256);
			try
			{
				strSKUID = objBuffRead.readLine();
				if (strSKUID == null)
					strSKUID = "";
			}
			finally
			{
				objBuffRead.close();
			}
		}
		catch (IOException e)
		{
		}
		
		return strSKUID;
	}
	
	/**
	 * Expects a line starting with "MLF" in any case, then fields split by '-' after the first
	 * comma. Example: "MLF,ABC-0123-X-0456-07.end" gives model "ABC", version "0123", image "0456"
	 * and sub-version "07"; the field "X" is skipped. It returns true only when every delimiter
	 * was found.
	 */
	protected boolean ReadInfoFromFver()
	{
		boolean blResult = false;
		try
		{
			// Parsing works on local copies and assigns the fields only after full success, so a
			// partial match leaves every field untouched.
			String strInternalModel = m_strInternalModel;
			String strVersion = m_strVersion;
			String strImageID = m_strImageID;
			String strSubVersion = m_strSubVersion;
			BufferedReader objBuffRead = new BufferedReader(new FileReader("/proc/fver"), 256);
			try
			{
				String strMlf = objBuffRead.readLine();
				if (strMlf == null)
					strMlf = "";
				if (strMlf.toUpperCase().startsWith("MLF"))
				{
					int iStart = 0;
					int iIndex;
					
					// If there is no comma, indexOf returns -1 and iStart becomes 0, so the model
					// is taken from the start of the line.
					iStart = strMlf.indexOf(",", iStart) + 1;
					iIndex = strMlf.indexOf("-", iStart);
					// An early return still runs the finally block, so the reader is closed on
					// every exit.
					if (iIndex == -1)
						return blResult;
					strInternalModel = strMlf.substring(iStart, iIndex).trim();
					
					iStart = iIndex + 1;
					iIndex = strMlf.indexOf("-", iStart);
					if (iIndex == -1)
						return blResult;
					strVersion = strMlf.substring(iStart, iIndex);
					
					// Skip the field between the version and the image ID
					iStart = iIndex + 1;
					iIndex = strMlf.indexOf("-", iStart);
					if (iIndex == -1)
						return blResult;
					iStart = iIndex + 1;
					iIndex = strMlf.indexOf("-", iStart);
					if (iIndex == -1)
						return blResult;
					strImageID = strMlf.substring(iStart, iIndex);
					
					iStart = iIndex + 1;
					iIndex = strMlf.indexOf(".", iStart);
					if (iIndex == -1)
					    return blResult;
					strSubVersion = strMlf.substring(iStart, iIndex);
					
					blResult = true;
					Log.i("OTAUpdate", "[DeviceInfo] Read from /proc/fver");
					m_strInternalModel =strInternalModel;
					m_strVersion = strVersion;
					m_strImageID = strImageID;
					m_strSubVersion = strSubVersion;
				}
				else
				{
					Log.i("OTAUpdate", "[DeviceInfo] Wrong strMlf format: " + strMlf);
				}
			}
			finally
			{
				objBuffRead.close();
			}
		}
		catch (IOException e)
		{
		}
		
		return blResult;
	}
	
	/**
	 * When the first line starts with "PIDINFO1" in any case, the characters at 22–25 and 34–37
	 * become "cccc,C|oooo,O". Any exception, including a missing file, an empty file or a line too
	 * short for those offsets, is swallowed and null is returned, so the caller falls back to
	 * build_cust.
	 */
	protected String ReadInfoFromSutinfo()
	{
		String strInfo = null;
		try
		{
			BufferedReader objBuffRead = new BufferedReader(new FileReader("/proc/sutinfo"), 256);
			try
			{
				String strSutinfo = objBuffRead.readLine();
				if (strSutinfo.toUpperCase().startsWith("PIDINFO1"))
				{
				    String strChannelID = strSutinfo.substring(22, 26);
				    String strOperatorID = strSutinfo.substring(34, 38);
				    
				    strInfo = strChannelID + ",C" + "|" + strOperatorID +",O";
				}
				else
				{
					Log.i("OTAUpdate", "[DeviceInfo] Wrong Sutinfo format: " + strSutinfo);
				}
			}
			finally
			{
				objBuffRead.close();
			}
		}
		catch (Exception e)
		{
		}
		
		return strInfo;
	}
	
	/**
	 * Builds the key/value form of the newer-software query. Unlike the string form, it sends
	 * either SubVersion or CDAVersion, never both, and it adds MCC, MNC, SKUID and a device ID.
	 * The device ID falls back to the serial number when telephony gives none.
	 */
	public DictionaryEntry<String,Object>[] getNewSWConditionsWithDictionaryEntries()
	{
		ArrayList<DictionaryEntry<String,Object>> aryConditions = new ArrayList<DictionaryEntry<String,Object>>();
		aryConditions.add(new DictionaryEntry<String,Object>("InternalModel", m_strInternalModel));
		aryConditions.add(new DictionaryEntry<String,Object>("ImageID", m_strImageID));
		aryConditions.add(new DictionaryEntry<String,Object>("Version", m_strVersion));
		
		if (!m_strSubVersion.equals(""))
		{
			aryConditions.add(new DictionaryEntry<String,Object>("SubVersion", m_strSubVersion));
		}
		else if (!m_strCDAVersion.equals(""))
		{
			aryConditions.add(new DictionaryEntry<String,Object>("CDAVersion", m_strCDAVersion));
		}
		
		if (m_utils.GetOnlyEnabled())
			aryConditions.add(new DictionaryEntry<String,Object>("Enabled", 1));
		
		// These getters may refresh the cached SIM and device ID values and rewrite the
		// preferences file as a side effect.
		String strMCC = GetSimMCC();
		if (!strMCC.equals(""))
			aryConditions.add(new DictionaryEntry<String,Object>("MCC", strMCC));
		String strMNC = GetSimMNC();
		if (!strMNC.equals(""))
			aryConditions.add(new DictionaryEntry<String,Object>("MNC", strMNC));
		
		aryConditions.add(new DictionaryEntry<String,Object>("SKUID", m_strSKUID));
		
		String strDeviceID = GetDeviceID();
		if (strDeviceID == null || strDeviceID.equals(""))
			strDeviceID = m_strSerialNumber;
		if (strDeviceID != null && !strDeviceID.equals(""))
		{
			aryConditions.add(new DictionaryEntry<String,Object>("DeviceID", strDeviceID));
		}

		// Java cannot create a generic array directly, so a raw array of the exact size is
		// allocated. The unchecked warning is suppressed, and toArray fills that array in place.
		@SuppressWarnings("unchecked")
		DictionaryEntry<String,Object>[] aryResult = new DictionaryEntry[aryConditions.size()];
		return aryConditions.toArray(aryResult);
	}
	
	public void KeepInfoToFile()
	{
		// Clearing first means keys from earlier writes, including the previous Dummy padding, do
		// not survive. commit is synchronous, so the file size checked below reflects this write.
		SharedPreferences objSharedPref = m_context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		objSharedPref.edit().clear()
			.putString("Enabled", Boolean.toString(m_utils.GetOnlyEnabled()))
			.putString("EnrtyServerURL", ServerProperty.GetEnrtyServerURL(m_context, true))
			.putString("InternalModel", m_strInternalModel)
			.putString("ImageID", m_strImageID)
			.putString("Version", m_strVersion)
			.putString("SubVersion", m_strSubVersion)
			.putString("CDAVersion", m_strCDAVersion)
			.putString("BuildModel", m_strBuildModel)
			.putString("BuildNumber", m_strBuildNumber)
			.putString("SerialNumber", m_strSerialNumber)
			.putString("DeviceID", m_strDeviceID)
			.putString("MCC", m_strMCC)
			.putString("MNC", m_strMNC)
			.putString("Density", m_strDensity)
			.putString("SKUID", m_strSKUID)
		    .putString("CompanyGroup", m_strCompanyGroup)
			.commit();
		
		// Pad the stored preferences file with a dummy entry up to a fixed size.
		String strInfoFile = "/data/data/com.melrolia.OTAUpdate/shared_prefs/DeviceInfo.xml";
		// Stays at 1024 when the file is already at least 2048 bytes or the size check throws.
		// Otherwise the pad is 2048 − 31 − size. For example, a 1500-byte file gets 517 spaces,
		// and a missing file (length 0) gets 2017.
		int iPaddingLength = 1024;
		try
		{
			File fDeviceInfo = new File(strInfoFile);
			if (fDeviceInfo.length() < 2048)
			{
				iPaddingLength = (int)(2048 - 31 - fDeviceInfo.length());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// "%1$-Ns" left-justifies the empty string in N columns, producing exactly N spaces.
		objSharedPref.edit()
			.putString("Dummy", String.format("%1$-" + iPaddingLength + "s", ""))
			.commit();
		// Vendor-specific Log.fih hook, invoked only if present.
		try
		{
			Method method=Log.class.getMethod("fih", String.class,String.class);
			// Passes a fixed tag and the preferences path suffixed with "::1"; any lookup or
			// invocation exception is swallowed.
			method.invoke(null,"OTAUpdate::CPY",strInfoFile+"::1");
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Builds the template stored in m_strUserAgent. For example: "...(SW:ABC_0456_0123.07; SKU:9;
	 * Cust:12_C|34_O; DeviceID:x; MCC:310; MNC:260; Net:%s; Lang:%s) pkg/1.0 ...". Commas in the
	 * company group become underscores and spaces are removed. Empty SKU, group, ID, MCC or MNC
	 * segments are left out.
	 */
	private String GetUserAgent(Context context)
	{
		// Falls back to the serial number when telephony gives no device ID, matching
		// getNewSWConditionsWithDictionaryEntries.
		String strDeviceID = m_strDeviceID;
		if (strDeviceID == null || strDeviceID.equals(""))
			strDeviceID = m_strSerialNumber;
		
		StringBuffer objUserAgent = new StringBuffer();
		objUserAgent.append("ServiceCenter/1.0");
		objUserAgent.append(String.format(" (SW:%s_%s_%s.%s;", m_strInternalModel, m_strImageID, m_strVersion, m_strSubVersion));
		if (m_strSKUID != null && !m_strSKUID.equals(""))
			objUserAgent.append(String.format(" SKU:%s;", m_strSKUID));
		if (m_strCompanyGroup != null && !m_strCompanyGroup.trim().equals(""))
			objUserAgent.append(String.format(" Cust:%s;", m_strCompanyGroup.replace(',', '_').replace(" ", "")));
		if (strDeviceID != null && !strDeviceID.trim().equals(""))
		{
			objUserAgent.append(String.format(" DeviceID:%s;", strDeviceID.replace(" ", "")));
		}
		
		if (m_strMCC != null && !m_strMCC.equals(""))
			objUserAgent.append(String.format(" MCC:%s;", m_strMCC));
		if (m_strMNC != null && !m_strMNC.equals(""))
			objUserAgent.append(String.format(" MNC:%s;", m_strMNC));
		
		// Placeholders filled in by GetUserAgent()
		objUserAgent.append(" Net:%s;");
		objUserAgent.append(" Lang:%s)");
		
		String strPackageName = context.getPackageName().replace(" ", "");
  	  	
		// Stays "Unknown" if the package lookup throws.
		String strPackageVersion = "Unknown";
		try 
		{
			strPackageVersion = context.getPackageManager().getPackageInfo(strPackageName, 0).versionName.replace(" ", "");
		} catch (Exception e) 
		{
		}
		
		objUserAgent.append(String.format(" %s/%s", strPackageName, strPackageVersion));
  	  	
		objUserAgent.append(" kSOAP/2.0");
		
		return objUserAgent.toString();
	}
}
