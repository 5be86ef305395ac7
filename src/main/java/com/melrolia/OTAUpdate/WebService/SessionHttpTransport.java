/*
 * Performs one SOAP POST per call. Send opens the connection, writes the envelope with an exact
 * length and collects the reply's cookies into a session string. call then parses the reply into
 * the same envelope. CallForResponse instead checks whether the reply is a file and, if it is,
 * records its lengths and returns the open stream. The session, headers, timeout and proxy must be
 * set before either call, and the attachment flag and lengths are read after CallForResponse.
 */
package com.melrolia.OTAUpdate.WebService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * @brief SOAP 1.1 POST over HttpURLConnection with a session cookie, extra HTTP headers, a timeout
 *        and an optional proxy. One instance serves one call.
 *
 * Session: the "name=value" pairs of the cookies the reply sets (joined by "; ") are the session id;
 * a session id given by SetSessionID is sent back as the Cookie header.
 *
 * Attachment (agreed with the stub OTA server, stubs/server/otaserver/OtaServer.java): a reply with
 * Content-Type "application/octet-stream" is a file. Its body is the file's bytes from the asked
 * offset (Content-Length = their count, possibly 0) and the header "X-Total-Length" gives the whole
 * file's size. Any other reply is a SOAP envelope.
 */
public class SessionHttpTransport {
	private static final String ATTACHMENT_TYPE = "application/octet-stream";
	private static final String HEADER_TOTAL_LENGTH = "X-Total-Length";

	private String m_strURL;
	/**
	 * Empty means Send adds no Cookie header; SetSessionID maps null to this empty value.
	 */
	private String m_strSessionID = "";
	private String m_strResponseSessionID = "";
	private List<String[]> m_lsHeader = new ArrayList<String[]>();
	/**
	 * 15000 ms applies both to connecting and to each read until SetTimeout changes it.
	 */
	private int m_iTimeout = 15000;
	private String m_strProxyHost = null;
	private int m_iProxyPort = -1;
	private boolean m_blAttachment = false;
	/**
	 * Both lengths stay -1 until CallForResponse has read a reply carrying an attachment.
	 */
	private long m_lResponseLength = -1;
	private long m_lTotalLength = -1;

	public SessionHttpTransport(String strURL) {
		m_strURL = strURL;
	}

	public void SetSessionID(String strSessionID) {
		m_strSessionID = (strSessionID != null) ? strSessionID : "";
	}

	/**
	 * @brief session id set by the last reply, "" when it set none
	 */
	public String GetSessionID() {
		return m_strResponseSessionID;
	}

	/**
	 * @brief request header; of several with one name the last is sent
	 */
	public void AddHeader(String strName, String strValue) {
		// Send applies these after Content-Type, SOAPAction and Cookie, so adding one of those
		// names here replaces the value Send set.
		m_lsHeader.add(new String[] { strName, strValue });
	}

	/**
	 * @brief connect and read timeout in ms; a stalled read throws SocketTimeoutException
	 */
	public void SetTimeout(int iTimeout) {
		m_iTimeout = iTimeout;
	}

	/**
	 * @brief used only when the host is not empty and the port is above 0
	 */
	public void SetProxy(String strHost, int iPort) {
		m_strProxyHost = strHost;
		m_iProxyPort = iPort;
	}

	/**
	 * @brief send the envelope's request and parse the reply into it
	 */
	public void call(String strSoapAction, SoapSerializationEnvelope objEnvelope) throws Exception {
		// getInputStream throws an IOException for an HTTP error status, so a reply such as a
		// status 500 fault is never parsed here.
		InputStream streamInput = Send(strSoapAction, objEnvelope).getInputStream();
		try {
			// The finally block closes the stream even when parsing throws.
			objEnvelope.parse(streamInput);
		} finally {
			streamInput.close();
		}
	}

	/**
	 * @brief send the envelope's request; returns the open stream of the attached file, or null when
	 *        the reply has no attachment
	 */
	public InputStream CallForResponse(String strSoapAction, SoapSerializationEnvelope objEnvelope) throws Exception {
		HttpURLConnection objConnection = Send(strSoapAction, objEnvelope);
		InputStream streamInput = objConnection.getInputStream();
		String strType = objConnection.getContentType();
		// startsWith lets a content type that carries parameters, such as a charset suffix, still
		// count as an attachment.
		m_blAttachment = strType != null && strType.startsWith(ATTACHMENT_TYPE);
		if (!m_blAttachment) {
			// A reply that is not a file is closed without being read, and the two lengths keep
			// their earlier values.
			streamInput.close();
			return null;
		}
		// Both headers must be present and numeric, or parseLong throws NumberFormatException.
		// Example: asking from offset 1000 of a 5000-byte file gives Content-Length 4000 and
		// X-Total-Length 5000.
		m_lResponseLength = Long.parseLong(objConnection.getHeaderField("Content-Length"));
		m_lTotalLength = Long.parseLong(objConnection.getHeaderField(HEADER_TOTAL_LENGTH));
		// The caller owns this open stream and must close it.
		return streamInput;
	}

	public boolean HasAttachment() {
		return m_blAttachment;
	}

	public long GetResponseLength() {
		return m_lResponseLength;
	}

	public long GetTotalLength() {
		return m_lTotalLength;
	}

	private HttpURLConnection Send(String strSoapAction, SoapSerializationEnvelope objEnvelope) throws Exception {
		URL objURL = new URL(m_strURL);
		HttpURLConnection objConnection;
		// Otherwise openConnection() uses the platform's default proxy selection.
		if (m_strProxyHost != null && m_strProxyHost.length() > 0 && m_iProxyPort > 0)
			objConnection = (HttpURLConnection) objURL.openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strProxyHost, m_iProxyPort)));
		else
			objConnection = (HttpURLConnection) objURL.openConnection();
		objConnection.setConnectTimeout(m_iTimeout);
		objConnection.setReadTimeout(m_iTimeout);
		objConnection.setRequestMethod("POST");
		// setDoOutput must be set before getOutputStream can carry the POST body.
		objConnection.setDoOutput(true);
		objConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAP 1.1 wants the action in double quotes, so an action Login is sent as "Login" with
		// its quotes.
		objConnection.setRequestProperty("SOAPAction", "\"" + strSoapAction + "\"");
		if (!"".equals(m_strSessionID))
			objConnection.setRequestProperty("Cookie", m_strSessionID);
		for (String[] aryHeader : m_lsHeader)
			objConnection.setRequestProperty(aryHeader[0], aryHeader[1]);

		// The envelope is serialized into memory first because setFixedLengthStreamingMode needs
		// the exact byte count before the body is written; the request then carries a
		// Content-Length instead of being chunked.
		ByteArrayOutputStream streamRequest = new ByteArrayOutputStream();
		objEnvelope.write(streamRequest);
		objConnection.setFixedLengthStreamingMode(streamRequest.size());
		OutputStream streamOutput = objConnection.getOutputStream();
		streamOutput.write(streamRequest.toByteArray());
		streamOutput.close();

		String strSession = "";
		// getHeaderFields waits for the response headers, so a failed exchange throws out of Send
		// here. The status line's null key fails equalsIgnoreCase and is skipped.
		for (Map.Entry<String, List<String>> objHeader : objConnection.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(objHeader.getKey()))
				continue;
			for (String strCookie : objHeader.getValue())
				strSession += (strSession.length() > 0 ? "; " : "") + strCookie.split(";", 2)[0].trim();
		}
		// This is overwritten on every Send, so a reply without cookies leaves an empty session id
		// even if an earlier reply set one.
		m_strResponseSessionID = strSession;
		return objConnection;
	}
}
