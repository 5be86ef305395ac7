package com.melrolia.OTAUpdate.WebService;

import android.util.Log;

import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * @brief web service to handle service connection and data transmission <br>
 *        it will manage the cookies (session) automatically after login
 */
public abstract class WebService {
	/**
	 * @brief Results of executing web service
	 */
	public enum Status {
		/**
		 * These names are matched against the server's Status text by Status.valueOf, so renaming
		 * a constant stops that value from being recognised.
		 */
		Success, UnknownFail, CheckAccountFail, WithoutLogin, GetServiceURLFail, GetAccessRightFail, GetImageDataFail, FileNotExist, AccessFileFail, BadParameter, DBCommandFail, NoDataMatch, NotPusher, NotListener, PushIDNotSupport, ClientTypeNotSupport, UpgradeFail, CreateAccountFail, AccountExist, ServiceNotExist, ServiceAlreadyRegistered, ServiceRegistrationFail, DataExist, NonActivated
	}

	protected static final String LOG_TAG = "WebService"; // log tag
	private String m_strURL = ""; // server address
	private String m_strNameSpace = ServerProperty.GetNamespace(); // namespace
	/**
	 * One envelope serves every call on this instance. Each Execute replaces its output object, so
	 * concurrent calls on one instance overwrite each other's request and response.
	 */
	private SoapSerializationEnvelope m_objEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	private SoapObject m_objResponse = null; // web service response
	private String m_strCookieContainer = ""; // save cookies for session;
	private List<BasicHeader> m_lsHeader = new ArrayList<BasicHeader>();
	private int m_iTimeout = 15000; // connection timeout
    public String m_strProxyHost="";
    public int m_iProxyPort=-1;
	/**
	 * @brief constructor
	 */
	protected WebService() {
		m_objEnvelope.dotNet = true;
		// All three constructors must register the same mappings, or array and DictionaryEntry
		// values fail to marshal for instances built another way.
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "String[]", String[].class, new MarshalArray());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "Long[]", Long[].class, new MarshalArray());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[]", DictionaryEntry[].class,new MarshalDictionartEntry());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[][]", DictionaryEntry[][].class,new MarshalArrayDictionartEntry());
	}

	/**
	 * @brief constructor
	 * 
	 * @param strURL
	 *            : service address
	 */
	protected WebService(String strURL) {
		SetURL(strURL);
		m_objEnvelope.dotNet = true;
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "String[]", String[].class, new MarshalArray());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "Long[]", Long[].class, new MarshalArray());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[]", DictionaryEntry[].class,new MarshalDictionartEntry());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[][]", DictionaryEntry[][].class,new MarshalArrayDictionartEntry());
	}
	
	/**
	 * @brief constructor
	 * 
	 * @param strProxyHost
	 *            : proxy's host
	 * @param iProxyPort
	 *            : proxy's port
	 */
	protected WebService(String strProxyHost,int iProxyPort) {
		// This constructor leaves the URL empty, so SetURL must be called before Execute, which
		// otherwise returns false without sending anything.
		m_objEnvelope.dotNet = true;
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "String[]", String[].class, new MarshalArray());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "Long[]", Long[].class, new MarshalArray());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[]", DictionaryEntry[].class,new MarshalDictionartEntry());
		m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[][]", DictionaryEntry[][].class,new MarshalArrayDictionartEntry());
		m_strProxyHost=strProxyHost;
		m_iProxyPort=iProxyPort;
	}
	/**
	 * @brief set service address
	 * 
	 * @param strURL
	 *            : service address
	 */
	public void SetURL(String strURL) {
		m_strURL = strURL;
	}

	/**
	 * @brief get service address
	 * 
	 * @return service address
	 */
	public String GetURL() {
		return m_strURL;
	}

	/**
	 * @brief get cookies for session
	 */
	public String GetCookieContainer() {
		return m_strCookieContainer;
	}

	/**
	 * @brief set cookies for session
	 * 
	 * @param strCookieContainer
	 *            : set cookies for session
	 */
	public void SetCookieContainer(String strCookieContainer) {
		m_strCookieContainer = strCookieContainer;
	}

	/**
	 * @brief add header
	 */
	public boolean AddHeader(String strKey, String strValue) {
		// Duplicates are not merged; every stored entry is added to each request until
		// ClearHeader.
		return m_lsHeader.add(new BasicHeader(strKey, strValue));
	}

	/**
	 * @brief clear header
	 */
	public void ClearHeader() {
		m_lsHeader.clear();
	}

	/**
	 * @brief get timeout for receiving response
	 * 
	 * @return timeout for receiving response
	 */
	public int GetTimeout() {
		return m_iTimeout;
	}

	/**
	 * @brief set timeout for receiving response
	 * 
	 * @param iTimeout
	 *            : timeout for receiving response
	 */
	public void SetTimeout(int iTimeout) {
		m_iTimeout = iTimeout;
	}
	
	/**
	 * @brief create a new SOAP package with properties
	 * 
	 * @param strMethodName
	 *            : the name of method
	 * @return a SOAP package
	 */
	protected SoapObject GetRequestPackage(String strMethodName) {
		// A null is returned for an empty name; passing it to Execute would throw
		// NullPointerException at getName().
		if ("".equals(strMethodName)) {
			Log.e(LOG_TAG, "GetRequestPackage: " + strMethodName);
			return null;
		}
		return new SoapObject(m_strNameSpace, strMethodName);
	}

	/**
	 * @brief execute web service
	 * 
	 * @param objRequest
	 *            : request data
	 */
	protected boolean Execute(SoapObject objRequest) {
		Log.i("WebService", "Execute: " + objRequest.getName());
		if (!"".equals(m_strURL)) {
			m_objEnvelope.setOutputSoapObject(objRequest);

			SessionHttpTransport objHttp = new SessionHttpTransport(m_strURL);
			objHttp.SetSessionID(m_strCookieContainer);
			for (int i = 0; i < m_lsHeader.size(); i++) {
				objHttp.AddHeader(m_lsHeader.get(i).getName(), m_lsHeader.get(i).getValue());
			}
			objHttp.SetTimeout(m_iTimeout);
			objHttp.SetProxy(m_strProxyHost, m_iProxyPort);
			try {
				// Cleared before the call so that a failed call makes GetResponse return null and
				// GetResponseStatus report UnknownFail, never the result of an earlier call.
				m_objResponse = null;
				// The SOAP action is the namespace joined directly to the method name with nothing
				// between them, so any separator must already be at the end of the namespace.
				objHttp.call(m_strNameSpace + objRequest.getName(), m_objEnvelope);
				m_objResponse = (SoapObject) m_objEnvelope.getResponse();
				// The session is replaced only when the server returns a non-empty id. An empty id
				// keeps the existing session, which is how a login session carries over to later
				// calls.
				if (!"".equals(objHttp.GetSessionID()))
					m_strCookieContainer = objHttp.GetSessionID();
				return true;
			} catch (Exception exp) {
				Log.e(LOG_TAG, "Execute - Exception " + exp.getMessage());
			}
		} else {
			Log.e(LOG_TAG, "Execute - URL " + m_strURL);
		}
		return false;
	}

	/**
	 * @brief execute web service
	 * 
	 * @param objRequest
	 *            : request data
	 * @param objResponseFile
	 *            : return with file
	 * @note objResponseFile should get data immediately
	 */
	protected boolean Execute(SoapObject objRequest, ResponseFile objResponseFile) {
		Log.i(LOG_TAG, "Execute: " + objRequest.getName());
		if (!"".equals(m_strURL)) {
			m_objEnvelope.setOutputSoapObject(objRequest);
			SessionHttpTransport objHttp = new SessionHttpTransport(m_strURL);
			objHttp.SetSessionID(m_strCookieContainer);
			for (int i = 0; i < m_lsHeader.size(); i++) {
				objHttp.AddHeader(m_lsHeader.get(i).getName(), m_lsHeader.get(i).getValue());
			}
			objHttp.SetTimeout(m_iTimeout);
			objHttp.SetProxy(m_strProxyHost, m_iProxyPort);
			try {
				m_objResponse = null;
				InputStream streamInput = objHttp.CallForResponse(m_strNameSpace + objRequest.getName(), m_objEnvelope);
				// Without an attachment, the stream is not passed on and the stored session is not
				// updated.
				if (objHttp.HasAttachment() == false) {
					Log.e(LOG_TAG, "Execute - HasAttachment() is false");
					return false;
				}
				// The stream now belongs to objResponseFile; this method neither reads it nor
				// closes it.
				objResponseFile.SetFile(streamInput, objHttp.GetResponseLength(), objHttp.GetTotalLength());
				if (!"".equals(objHttp.GetSessionID()))
					m_strCookieContainer = objHttp.GetSessionID();
				return true;
			} catch (Exception exp) {
				Log.e(LOG_TAG, "Execute - Exception " + exp.getMessage());
			}
		}
		return false;
	}

	/**
	 * @brief get service response
	 * 
	 * @return web service response
	 */
	protected SoapObject GetResponse() {
		return m_objResponse;
	}

	/**
	 * @brief get status from service response
	 * 
	 * @return web service status
	 */
	protected Status GetResponseStatus() {
		SoapObject objResponse = GetResponse();
		if (objResponse == null) {
			Log.e(LOG_TAG, "GetResponseStatus - objResponse = null");
			return Status.UnknownFail;
		}
		try {
			SoapPrimitive objStatus = (SoapPrimitive) objResponse.getProperty("Status");
			if (objStatus == null) {
				Log.e(LOG_TAG, "GetResponseStatus - objStatus = null");
				return Status.UnknownFail;
			}
			// valueOf needs the exact, case-sensitive name of a constant. Unknown text throws
			// IllegalArgumentException, and a non-primitive Status throws ClassCastException; both
			// are caught below and give UnknownFail.
			Status status = Status.valueOf(objStatus.toString());
			if (status != Status.Success)
				Log.e(LOG_TAG, "GetResponseStatus - Status " + status.toString());
			return status;
		} catch (Exception exp) {
			Log.e(LOG_TAG, "GetResponseStatus - Exception " + exp.getMessage());
		}
		return Status.UnknownFail;
	}

	/**
	 * @brief get value from service response
	 * 
	 * @return web service value
	 */
	protected Object GetResponseValue() {
		try {
			SoapObject objResponse = GetResponse();
			if (objResponse == null) {
				Log.e(LOG_TAG, "GetResponseValue - objResponse = null");
				return null;
			}
			// A missing Value and a missing response both give null, so callers cannot tell them
			// apart.
			Object objValue = objResponse.getProperty("Value");
			if (objValue == null) {
				Log.e(LOG_TAG, "GetResponseValue - objValue = null");
				return null;
			}
			return objValue;
		} catch (Exception exp) {
			Log.e(LOG_TAG, "GetResponseValue - Exception " + exp.getMessage());
		}
		return null;
	}
}
