/*
 * Stub OTA server for tests and the start command: a small working stand-in for the SOAP server the
 * app talks to. It listens on 127.0.0.1 only and answers, at <entry URL><Service>.asmx, the methods
 * the app calls on Login, SWImage, FileHandler, Log and Resources (each also Ping), keeps sessions by
 * cookie, runs the app's SQL condition strings against tables seeded from stubs/server/seed.sql (H2
 * in memory), serves the files under stubs/server/files and stores every report it receives.
 *
 * Usage: OtaServer s = OtaServer.start(0); send s.getEntryURL() to the app (SET_SERVER_URL);
 * s.query/s.execute read and change the tables; s.stop().
 *
 * Replies: <XResponse><XResult><Status>name</Status><Value>...</Value></XResult></XResponse>. Status,
 * plain values and array items are untyped text; DictionaryEntry Key and Value carry
 * xsi:type="xsd:string" (the client then reads them as java.lang.String); nested arrays are elements.
 * Attachment (GetFile): Content-Type application/octet-stream, the file's bytes from the asked offset
 * (empty at the end), header X-Total-Length = the whole file's size. Each GetFile / GetFileChecksum
 * is logged in FileRequest; hold(n) makes GetFile stop at file position n until release() (before
 * its answer when it starts there), and m_iFileDelayMs slows it down to a KiB at a time. A
 * ServedFile path may also be absolute.
 *
 * Also <entry URL>firmware/3.0/updateservlet (lenovo server type), plain HTTP GET: action=querynewfirmware
 * (<firmwareupdate> with the newest enabled firmware that has an update package from the current one, or none),
 * reportsubmit (stored as an OTA report) and download (the package, honouring Range unless m_blIgnoreRange);
 * a bad request gets HTTP 400 with <Error><Code/><Message/></Error>.
 */
package otaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtaServer {
	public static final String NAMESPACE = "http://tempuri.org/";
	static final File DIR = new File(System.getProperty("basedir", "."), "stubs/server");
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String COOKIE = "OTASESSION";
	private static final Map<String, String> METHODS = Map.of(
			"Login", ",SetAccount,GetServiceURL,GetAccessRight,",
			"SWImage", ",QueryImageData,QueryUpdateData,QueryLatestImageAction,QueryImageActions,",
			"FileHandler", ",GetFileInfo,GetFileChecksum,GetFile,",
			"Log", ",ReportLog,ReportPackageLog,GetSQLServerTime,",
			"Resources", ",QueryResourceList,GetResourceList,QueryResource,");

	/** Milliseconds GetFile waits before each KiB it sends (0 by default), so that a run can act while a download is under way. */
	public volatile int m_iFileDelayMs = 0;
	/** When true, the servlet's download answers every request with the whole file (200), as a server that ignores Range. */
	public volatile boolean m_blIgnoreRange = false;
	/** A method whose Success reply carries its Value as plain text ("0") in place of its structured value (none by default). */
	public volatile String m_strPlainValueOf = "";
	private final Connection m_db;
	private final HttpServer m_http;
	private long m_lHoldAt = -1;
	private final ExecutorService m_executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "OtaServer");
		t.setDaemon(true);
		return t;
	});

	/** A reply whose Status is not Success. */
	private static class Fail extends Exception {
		Fail(String strStatus) {
			super(strStatus);
		}
	}

	private OtaServer(int iPort) throws Exception {
		m_db = new org.h2.Driver().connect("jdbc:h2:mem:", new Properties());
		try (Statement s = m_db.createStatement()) {
			s.execute("RUNSCRIPT FROM '" + new File(DIR, "seed.sql").getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
		}
		m_http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), iPort), 0);
		m_http.createContext("/", this::Handle);
		m_http.createContext("/firmware/3.0/updateservlet", this::Servlet);
		m_http.setExecutor(m_executor);
		m_http.start();
	}

	/** Starts a server with freshly seeded tables; port 0 takes a free port. */
	public static OtaServer start(int iPort) throws Exception {
		return new OtaServer(iPort);
	}

	public int getPort() {
		return m_http.getAddress().getPort();
	}

	/** The base URL for the app's SET_SERVER_URL; services are at <base><Service>.asmx. */
	public String getEntryURL() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() throws SQLException {
		m_http.stop(0);
		m_executor.shutdownNow();
		m_db.close();
	}

	/** GetFile sends a file only up to this position, then waits for a later hold or release(). */
	public synchronized void hold(long lAt) {
		m_lHoldAt = lAt;
		notifyAll();
	}

	public synchronized void release() {
		m_lHoldAt = -1;
		notifyAll();
	}

	/** Runs an update statement with parameters; returns the update count. */
	public synchronized int execute(String strSql, Object... aryParam) throws SQLException {
		try (PreparedStatement s = Prepare(strSql, aryParam)) {
			return s.executeUpdate();
		}
	}

	/** Runs a query with parameters; one map (column label, upper case unless quoted → value) per row. */
	public synchronized List<Map<String, Object>> query(String strSql, Object... aryParam) throws SQLException {
		List<Map<String, Object>> lsRows = new ArrayList<>();
		try (PreparedStatement s = Prepare(strSql, aryParam); ResultSet rs = s.executeQuery()) {
			while (rs.next()) {
				Map<String, Object> mapRow = new LinkedHashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					mapRow.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				lsRows.add(mapRow);
			}
		}
		return lsRows;
	}

	private PreparedStatement Prepare(String strSql, Object... aryParam) throws SQLException {
		PreparedStatement s = m_db.prepareStatement(strSql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < aryParam.length; i++)
			s.setObject(i + 1, aryParam[i]);
		return s;
	}

	private void Handle(HttpExchange ex) {
		String strMethod = "";
		try (ex) {
			try {
				String strService = ex.getRequestURI().getPath().replaceFirst("^/", "").replaceFirst("(?i)\\.asmx$", "");
				Element objBody = null;
				for (Element e = First(DocumentBuilder().parse(ex.getRequestBody()).getDocumentElement()); e != null; e = Next(e))
					if ("Body".equals(e.getLocalName()))
						objBody = e;
				Element objMethod = First(objBody);
				strMethod = objMethod.getLocalName();
				String strMethods = METHODS.get(strService);
				if (strMethods == null || !(strMethod.equals("Ping") || strMethods.contains("," + strMethod + ",")))
					throw new IllegalArgumentException("No method " + strMethod + " at " + ex.getRequestURI());
				Map<String, Object> mapParam = new LinkedHashMap<>();
				for (Element e = First(objMethod); e != null; e = Next(e))
					mapParam.put(e.getLocalName(), Read(e));

				Object objValue = null;
				String strStatus = "Success";
				try {
					objValue = Dispatch(ex, strMethod, mapParam);
					if (strMethod.equals(m_strPlainValueOf))
						objValue = "0";
				} catch (Fail f) {
					strStatus = f.getMessage();
				} catch (SQLException e) {
					strStatus = "DBCommandFail";
				}
				if (strMethod.equals("GetFile") && objValue != null)
					return;
				String strResult = strMethod.equals("Ping") ? "" : "<" + strMethod + "Result><Status>" + strStatus + "</Status>"
						+ (objValue != null ? Xml("Value", objValue, false) : "") + "</" + strMethod + "Result>";
				Send(ex, 200, "<" + strMethod + "Response xmlns=\"" + NAMESPACE + "\">" + strResult + "</" + strMethod + "Response>");
			} catch (Exception e) {
				Send(ex, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + Esc(String.valueOf(e)) + "</faultstring></soap:Fault>");
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	/** firmware/3.0/updateservlet: the query's parameters (URL-decoded) → XML, report or file. */
	private void Servlet(HttpExchange ex) {
		try (ex) {
			Map<String, String> p = new LinkedHashMap<>();
			for (String strPair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
				if (strPair.indexOf('=') > 0)
					p.put(strPair.substring(0, strPair.indexOf('=')), URLDecoder.decode(strPair.substring(strPair.indexOf('=') + 1), StandardCharsets.UTF_8));
			try {
				switch (String.valueOf(p.remove("action"))) {
				case "querynewfirmware": {
					String[] aryCur = String.valueOf(p.get("curfirmwarever")).split("\\.");
					if (aryCur.length != 3)
						throw new Fail("InvalidFirmwareVersion");
					StringBuilder sb = new StringBuilder("<firmwareupdate>");
					for (Map<String, Object> r : query("SELECT u.ID, u.FileName, n.Description, u.NeedBackup, n.ImageID, n.Version, n.SubVersion, n.BuildLevel"
							+ " FROM SWImage c JOIN UpdatePackage u ON u.PreVersion = c.ID JOIN SWImage n ON n.ID = u.NextVersion WHERE c.ImageID = ?"
							+ " AND c.Version = ? AND c.SubVersion = ? AND n.Enabled = 1 ORDER BY n.Version DESC, n.SubVersion DESC FETCH FIRST 1 ROWS ONLY",
							(Object[]) aryCur)) {
						File f = ServedFile("SWUpdate", String.valueOf(r.get("ID")));
						sb.append("<firmware><num>" + r.get("ID") + "</num><name>" + Esc(String.valueOf(r.get("FILENAME"))) + "</name><object_to_name>"
								+ Esc(r.get("IMAGEID") + "." + r.get("VERSION") + "." + r.get("SUBVERSION")) + "</object_to_name><desc_en>"
								+ Esc(String.valueOf(r.get("DESCRIPTION"))) + "</desc_en><md5>" + Md5(f, f.length()) + "</md5><size>" + f.length()
								+ "</size><level>" + r.get("BUILDLEVEL") + "</level><needbackup>" + r.get("NEEDBACKUP") + "</needbackup><downloadurl>"
								+ Esc(getEntryURL() + "firmware/3.0/updateservlet?action=download&fileid=" + r.get("ID")) + "</downloadurl></firmware>");
					}
					SendHttp(ex, 200, sb.append("</firmwareupdate>").toString());
					break;
				}
				case "reportsubmit":
					if (p.get("deviceid") == null || p.get("stage") == null)
						throw new Fail("MissingParameter");
					Report("OTA", new ArrayList<Object>(p.entrySet()), new ArrayList<Object>(p.entrySet()), true);
					ex.sendResponseHeaders(200, -1);
					break;
				case "download": {
					byte[] aryData = Files.readAllBytes(ServedFile("SWUpdate", p.get("fileid")).toPath());
					String strRange = m_blIgnoreRange ? null : ex.getRequestHeaders().getFirst("Range");
					if (strRange != null && !strRange.matches("bytes=\\d+-"))
						throw new Fail("InvalidRange");
					int iFrom = strRange == null ? 0 : Integer.parseInt(strRange.replaceAll("\\D", ""));
					if (strRange != null && iFrom >= aryData.length) {
						ex.getResponseHeaders().add("Content-Range", "bytes */" + aryData.length);
						ex.sendResponseHeaders(416, -1);
						break;
					}
					if (strRange != null)
						ex.getResponseHeaders().add("Content-Range", "bytes " + iFrom + "-" + (aryData.length - 1) + "/" + aryData.length);
					ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
					ex.sendResponseHeaders(strRange == null ? 200 : 206, aryData.length - iFrom == 0 ? -1 : aryData.length - iFrom);
					ex.getResponseBody().write(aryData, iFrom, aryData.length - iFrom);
					break;
				}
				default:
					throw new Fail("UnknownAction");
				}
			} catch (Fail f) {
				SendHttp(ex, 400, "<Error><Code>" + f.getMessage() + "</Code><Message>" + f.getMessage() + "</Message></Error>");
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private Object Dispatch(HttpExchange ex, String strMethod, Map<String, Object> p) throws Exception {
		if (strMethod.equals("Ping"))
			return null;
		if (strMethod.equals("SetAccount")) {
			if (query("SELECT UserID FROM Account WHERE UserID = ? AND Password = ?", p.get("strUserID"), p.get("strPassword")).isEmpty())
				throw new Fail("CheckAccountFail");
			String strSession = UUID.randomUUID().toString();
			execute("INSERT INTO Session VALUES (?)", strSession);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + strSession + "; Path=/");
			return "true";
		}
		String strCookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		String strSession = strCookie.replaceFirst("^.*" + COOKIE + "=([^;]*).*$", "$1");
		if (!strCookie.contains(COOKIE + "=") || query("SELECT ID FROM Session WHERE ID = ?", strSession).isEmpty())
			throw new Fail("WithoutLogin");

		switch (strMethod) {
		case "GetServiceURL": {
			List<Object> lsURL = new ArrayList<>();
			for (String strService : new String[] { "Login", "SWImage", "FileHandler", "Log", "Resources" })
				lsURL.add(new SimpleEntry<>(strService, getEntryURL() + strService + ".asmx"));
			return lsURL;
		}
		case "GetAccessRight":
			return new ArrayList<Object>(List.of(query("SELECT Rights FROM Account").get(0).get("RIGHTS").toString().split(",")));
		case "QueryImageData":
			return QueryTable("SWImage", p);
		case "QueryUpdateData":
			return QueryTable("UpdatePackage", p);
		case "QueryLatestImageAction": {
			Map<String, Object> c = Entries(p.get("objConditions"));
			String strSub = c.containsKey("SubVersion") ? "SubVersion" : "CDAVersion";
			return Action(query("SELECT a.ImageRef, a.ForceInstall FROM ImageAction a JOIN SWImage i ON i.ID = a.ImageRef"
					+ " WHERE i.InternalModel = ? AND i.ImageID = ? AND (i.Version > ? OR (i.Version = ? AND i." + strSub + " > ?))"
					+ (c.containsKey("Enabled") ? " AND i.Enabled = 1" : "") + " ORDER BY i.Version DESC, i." + strSub + " DESC FETCH FIRST 1 ROWS ONLY",
					c.get("InternalModel"), c.get("ImageID"), c.get("Version"), c.get("Version"), String.valueOf(c.getOrDefault(strSub, ""))));
		}
		case "QueryImageActions":
			return Action(query("SELECT ImageRef, ForceInstall FROM ImageAction WHERE ImageRef = ?", p.get("strID")));
		case "GetFileInfo": {
			File f = ServedFile(p.get("objFileType"), p.get("strFileID"));
			return List.of(new SimpleEntry<>("Length", String.valueOf(f.length())), new SimpleEntry<>("Checksum", Md5(f, f.length())));
		}
		case "GetFileChecksum": {
			File f = ServedFile(p.get("objFileType"), p.get("strFileID"));
			long lOffset = Offset(f, p);
			execute("INSERT INTO FileRequest VALUES (?, ?, ?, ?)", strMethod, p.get("objFileType"), p.get("strFileID"), lOffset);
			return Md5(f, lOffset);
		}
		case "GetFile": {
			File f = ServedFile(p.get("objFileType"), p.get("strFileID"));
			int iOffset = (int) Offset(f, p);
			execute("INSERT INTO FileRequest VALUES (?, ?, ?, ?)", strMethod, p.get("objFileType"), p.get("strFileID"), iOffset);
			byte[] aryData = Files.readAllBytes(f.toPath());
			synchronized (this) {
				while (m_lHoldAt >= 0 && m_lHoldAt <= iOffset)
					wait();
			}
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			ex.getResponseHeaders().add("X-Total-Length", String.valueOf(aryData.length));
			ex.sendResponseHeaders(200, (aryData.length - iOffset == 0) ? -1 : aryData.length - iOffset);
			try (OutputStream out = ex.getResponseBody()) {
				for (int iSent = iOffset, iEnd; iSent < aryData.length; iSent = iEnd) {
					synchronized (this) {
						while (m_lHoldAt >= 0 && m_lHoldAt <= iSent)
							wait();
						iEnd = (int) Math.min(m_lHoldAt < 0 ? aryData.length : m_lHoldAt, aryData.length);
					}
					if (m_iFileDelayMs > 0) {
						Thread.sleep(m_iFileDelayMs);
						iEnd = Math.min(iEnd, iSent + 1024);
					}
					out.write(aryData, iSent, iEnd - iSent);
					out.flush();
				}
			}
			return "";
		}
		case "ReportLog": {
			Object objID = p.get("objID");
			return Report(String.valueOf(p.get("objType")), objID != null ? objID : p.get("objData"), p.get("objData"),
					Boolean.parseBoolean(String.valueOf(p.get("blReplace"))));
		}
		case "ReportPackageLog":
			for (Object objRow : (List<?>) p.get("lPackageInfo"))
				Report("Package", objRow, objRow, true);
			return "true";
		case "GetSQLServerTime":
			return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
		case "QueryResourceList": {
			long lCount = (Long) query("SELECT COUNT(*) AS N FROM Resource WHERE FileType = ?", p.get("FileType")).get(0).get("N");
			int iTop = Integer.parseInt(String.valueOf(p.get("TopCount")));
			return String.valueOf(iTop > 0 ? Math.min(lCount, iTop) : lCount);
		}
		case "GetResourceList": {
			List<Object> lsID = new ArrayList<>();
			for (Map<String, Object> mapRow : query("SELECT ID FROM Resource WHERE FileType = ? ORDER BY ID OFFSET ? ROWS FETCH FIRST ? ROWS ONLY",
					p.get("FileType"), Integer.valueOf(String.valueOf(p.get("StartIndex"))), Integer.valueOf(String.valueOf(p.get("Length")))))
				lsID.add(mapRow.get("ID"));
			return lsID;
		}
		default: // QueryResource
			return QueryResource(p, ex.getRequestHeaders().getFirst("Accept-Language"));
		}
	}

	/** QueryImageData / QueryUpdateData: the app's fields, condition and order run as given. */
	private List<Object> QueryTable(String strTable, Map<String, Object> p) throws Exception {
		List<String> lsField = new ArrayList<>();
		for (Object objField : (List<?>) p.get("objSelectFields"))
			for (String strField : objField.toString().split(","))
				lsField.add(strField.trim());
		if (lsField.isEmpty() || !lsField.stream().allMatch(f -> f.matches("\\w+")))
			throw new Fail("BadParameter");
		String strSql = "SELECT " + String.join(", ", lsField) + " FROM " + strTable;
		String strConditions = String.valueOf(p.get("strConditions")).trim(), strOrder = String.valueOf(p.get("strOrderBy")).trim();
		if (p.get("strConditions") != null && !strConditions.isEmpty())
			strSql += " WHERE " + strConditions;
		if (p.get("strOrderBy") != null && !strOrder.isEmpty())
			strSql += " ORDER BY " + strOrder;
		int iCount = Integer.parseInt(String.valueOf(p.get("iSelectCount")));
		if (iCount >= 0)
			strSql += " FETCH FIRST " + iCount + " ROWS ONLY";
		List<Object> lsRows = new ArrayList<>();
		for (Map<String, Object> mapRow : query(strSql)) {
			List<Object> lsEntry = new ArrayList<>();
			int i = 0;
			for (Object objValue : mapRow.values())
				lsEntry.add(new SimpleEntry<>(lsField.get(i++), objValue));
			lsRows.add(lsEntry);
		}
		return lsRows;
	}

	private static List<Object> Action(List<Map<String, Object>> lsRows) {
		List<Object> lsEntry = new ArrayList<>();
		if (!lsRows.isEmpty()) {
			lsEntry.add(new SimpleEntry<>("id", lsRows.get(0).get("IMAGEREF")));
			if (lsRows.get(0).get("FORCEINSTALL") != null)
				lsEntry.add(new SimpleEntry<>("FORCE_INSTALL", lsRows.get(0).get("FORCEINSTALL")));
		}
		return lsEntry;
	}

	/** Stores a report; an equal one (same type and ID entries, or same data without ID) is replaced or gives DataExist. */
	private synchronized String Report(String strType, Object objKey, Object objData, boolean blReplace) throws Exception {
		String strKey = Entries(objKey).toString();
		if (!query("SELECT ID FROM ReportLog WHERE LogType = ? AND LogKey = ?", strType, strKey).isEmpty()) {
			if (!blReplace)
				throw new Fail("DataExist");
			execute("DELETE FROM ReportLogData WHERE LogRef IN (SELECT ID FROM ReportLog WHERE LogType = ? AND LogKey = ?)", strType, strKey);
			execute("DELETE FROM ReportLog WHERE LogType = ? AND LogKey = ?", strType, strKey);
		}
		long lID;
		try (PreparedStatement s = Prepare("INSERT INTO ReportLog (LogType, LogKey) VALUES (?, ?)", strType, strKey)) {
			s.executeUpdate();
			ResultSet rs = s.getGeneratedKeys();
			rs.next();
			lID = rs.getLong(1);
		}
		for (Map.Entry<String, Object> e : Entries(objData).entrySet())
			execute("INSERT INTO ReportLogData VALUES (?, ?, ?)", lID, e.getKey(), e.getValue());
		return "true";
	}

	private List<Object> QueryResource(Map<String, Object> p, String strLocale) throws Exception {
		List<Object> lsResult = new ArrayList<>();
		for (Object objID : (List<?>) p.get("ResourceIDs")) {
			List<Map<String, Object>> lsRow = query("SELECT r.*, t.title AS LTITLE, t.description AS LDESCRIPTION, t.changeLog AS LCHANGELOG"
					+ " FROM Resource r LEFT JOIN ResourceText t ON t.ResourceID = r.ID AND t.Locale = ? WHERE r.ID = ? AND r.FileType = ?",
					String.valueOf(strLocale), objID, p.get("FileType"));
			if (lsRow.isEmpty())
				continue;
			List<Object> lsField = new ArrayList<>();
			for (Object objField : (List<?>) p.get("Fields")) {
				String strField = objField.toString().toUpperCase();
				Object objValue = lsRow.get(0).get("L" + strField) != null ? lsRow.get(0).get("L" + strField) : lsRow.get(0).get(strField);
				if (strField.equals("BODYLENGTH"))
					objValue = ServedFile(p.get("FileType"), "id=" + objID).length();
				lsField.add(new SimpleEntry<>(objField.toString(), objValue));
			}
			lsResult.add(new SimpleEntry<>(objID.toString(), lsField));
		}
		return lsResult;
	}

	private File ServedFile(Object objType, Object objID) throws Exception {
		List<Map<String, Object>> lsRow = query("SELECT Path FROM ServedFile WHERE FileType = ? AND FileID = ?", objType, objID);
		String strPath = lsRow.isEmpty() ? null : lsRow.get(0).get("PATH").toString();
		File f = strPath == null ? null : new File(strPath).isAbsolute() ? new File(strPath) : new File(DIR, "files/" + strPath);
		if (f == null || !f.isFile())
			throw new Fail("FileNotExist");
		return f;
	}

	private static long Offset(File f, Map<String, Object> p) throws Fail {
		long lOffset = Long.parseLong(String.valueOf(p.get("lOffset")));
		if (lOffset < 0 || lOffset > f.length())
			throw new Fail("BadParameter");
		return lOffset;
	}

	private static String Md5(File f, long lLength) throws Exception {
		MessageDigest objMD5 = MessageDigest.getInstance("MD5");
		try (InputStream in = Files.newInputStream(f.toPath())) { // a file of 2 GB or more fits no array
			byte[] aryBuf = new byte[1 << 20];
			for (int n; lLength > 0 && (n = in.read(aryBuf, 0, (int) Math.min(aryBuf.length, lLength))) > 0; lLength -= n)
				objMD5.update(aryBuf, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : objMD5.digest())
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** DictionaryEntry list (null items skipped) as an ordered key → value map. */
	private static Map<String, Object> Entries(Object objList) {
		Map<String, Object> mapEntry = new LinkedHashMap<>();
		if (objList instanceof List)
			for (Object o : (List<?>) objList)
				if (o instanceof Map.Entry)
					mapEntry.put(String.valueOf(((Map.Entry<?, ?>) o).getKey()), ((Map.Entry<?, ?>) o).getValue());
		return mapEntry;
	}

	/** Request value: null (nil), a key/value entry (DictionaryEntry), a list (other elements with children, or untyped empty) or text. */
	private static Object Read(Element e) {
		if ("true".equals(e.getAttributeNS(XSI, "nil")))
			return null;
		Element objChild = First(e);
		if (objChild == null && (e.hasAttributeNS(XSI, "type") || !e.getTextContent().isEmpty()))
			return e.getTextContent();
		if (e.getLocalName().equals("DictionaryEntry")) {
			Map<String, Object> mapKV = new LinkedHashMap<>();
			for (; objChild != null; objChild = Next(objChild))
				mapKV.put(objChild.getLocalName(), Read(objChild));
			return new SimpleEntry<>(String.valueOf(mapKV.get("Key")), mapKV.get("Value"));
		}
		List<Object> lsItem = new ArrayList<>();
		for (; objChild != null; objChild = Next(objChild))
			lsItem.add(Read(objChild));
		return lsItem;
	}

	/** Reply value: entries as <DictionaryEntry> with typed Key and Value, lists as elements, other values as text. */
	private static String Xml(String strName, Object objValue, boolean blTyped) {
		if (objValue == null)
			return "<" + strName + " xsi:nil=\"true\"/>";
		if (objValue instanceof Map.Entry)
			return "<" + strName + ">" + Xml("Key", ((Map.Entry<?, ?>) objValue).getKey(), true)
					+ Xml("Value", ((Map.Entry<?, ?>) objValue).getValue(), true) + "</" + strName + ">";
		if (!(objValue instanceof List))
			return "<" + strName + (blTyped ? " xsi:type=\"xsd:string\">" : ">") + Esc(objValue.toString()) + "</" + strName + ">";
		StringBuilder sb = new StringBuilder("<" + strName + ">");
		for (Object objItem : (List<?>) objValue)
			sb.append(Xml(objItem instanceof Map.Entry ? "DictionaryEntry" : objItem instanceof List ? "ArrayOfDictionaryEntry"
					: objItem instanceof Long ? "long" : "string", objItem, false));
		return sb.append("</" + strName + ">").toString();
	}

	private static void Send(HttpExchange ex, int iCode, String strBody) throws Exception {
		SendHttp(ex, iCode, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + strBody
				+ "</soap:Body></soap:Envelope>");
	}

	/** An XML document reply. */
	private static void SendHttp(HttpExchange ex, int iCode, String strBody) throws Exception {
		byte[] aryData = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strBody).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(iCode, aryData.length);
		ex.getResponseBody().write(aryData);
	}

	private static String Esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static javax.xml.parsers.DocumentBuilder DocumentBuilder() throws Exception {
		DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
		objFactory.setNamespaceAware(true);
		return objFactory.newDocumentBuilder();
	}

	private static Element First(Node objParent) {
		Node n = objParent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element Next(Node objNode) {
		Node n = objNode.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}
}
