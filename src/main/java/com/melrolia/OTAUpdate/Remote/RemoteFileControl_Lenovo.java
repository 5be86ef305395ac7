/*
 * Talks to an HTTP update servlet to find, download and report on a firmware package for this
 * device. Login must run first: it builds the device ID, locale tag and servlet URL that Check and
 * SendReport put into their GET query strings. Check parses the XML reply, records the offered
 * package through SetFile and keeps its download URL in m_strDownloadURL. StartDownload runs Login
 * and, when no file ID is stored yet, Check, then picks a resume offset from any package already
 * on disk; Download hands the URL, ID, offset and target path to a download service by broadcast.
 * Both network calls make up to three attempts, each with one extra try after a socket timeout.
 */
package com.melrolia.OTAUpdate.Remote;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.OTAUpdate.MediaStorage;
import com.melrolia.OTAUpdate.OTAUtils;
import com.melrolia.OTAUpdate.R;
import com.melrolia.OTAUpdate.RecoveryControl;
import com.melrolia.OTAUpdate.WebService.ServerProperty;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every request is a plain GET built by appending parameters to m_strServerURL. Outcomes come back
 * as boolean results plus m_iLastErrorMessage, which holds a string resource ID.
 */
public class RemoteFileControl_Lenovo extends RemoteFileControl{
    	/**
    	 * Sent as the deviceid parameter; filled by Login and empty until then.
    	 */
    	private String m_strDeviceID = "";
    	/**
    	 * Language-country tag such as "en-US", built by Login and sent as the locale parameter.
    	 */
    	private String m_strLocale = "";
    	/**
    	 * Check and SendReport append their "?action=..." strings straight onto this value, so it
    	 * holds the bare servlet address.
    	 */
    	private String m_strServerURL = "";
    	/**
    	 * Set only by a successful Check; Download passes it on to the download service unchanged.
    	 */
    	private String m_strDownloadURL = "";
    	
    	/**
    	 * Appended with no separator to the value returned by ServerProperty.GetEnrtyServerURL.
    	 */
    	private static final String POST_SERVER_URL = "firmware/3.0/updateservlet";
    	/**
    	 * Milliseconds, applied separately as connect and read timeout, so one connection can wait
    	 * up to about 30 s before a response code arrives.
    	 */
    	private static final int CONNECTION_TIMEOUT = 15000;
    	/**
    	 * Milliseconds slept before the timeout retry and between attempts. An attempt that times
    	 * out, sleeps and then gets a bad status can take about 70 s, so three such attempts with
    	 * the sleeps between them block the calling thread for roughly 200 s.
    	 */
    	private static final int RETRY_DELAY = 10000;
		
		/**
		 * Sets the inherited m_blOnlyEnabledMenu flag to false; the string fields stay empty until
		 * Login runs.
		 */
		protected RemoteFileControl_Lenovo() {
			super();

			m_blOnlyEnabledMenu = false;
		}	

		
		/**
		 * This implementation only gathers values and always returns true, so the failure branches
		 * that callers take on a false Login are not reached through it. Setting both
		 * address-cache TTL properties to 0 asks the runtime to resolve the server host anew on
		 * each lookup instead of reusing cached successes or failures. StartDownload and
		 * SendReport rerun it each time, refreshing the device ID, locale and URL.
		 */
		@Override
		public boolean Login(String strInstance) {
            Log.d("OTAUpdate", "[RemoteFileControl] Login() start!!");

            System.setProperty("networkaddress.cache.ttl" , "0");  
            System.setProperty("networkaddress.cache.negative.ttl", "0");  
            
            // Fall back to the serial number when no device ID is available
            m_strDeviceID = m_objDeviceInfo.GetDeviceID();
            if((m_strDeviceID == null)||(m_strDeviceID.equals(""))) {
                m_strDeviceID = m_objDeviceInfo.GetSerialNumber();
            }
            // Gives e.g. "en-US"; a default locale with no country gives "en-" with a trailing
            // dash.
            m_strLocale = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
            
            m_strServerURL = ServerProperty.GetEnrtyServerURL(m_context, true) + POST_SERVER_URL;

            return true;
        }
		
		/**
		 * Asks the servlet whether a newer package exists and, on success, stores its metadata via
		 * SetFile and returns true. A false result leaves m_iLastErrorMessage at
		 * no_update_available only when the reply has no firmware element. Every other problem
		 * gives query_sw_fail, including parse errors and exceptions, which the outer catch turns
		 * into that same message.
		 */
		@Override
		protected boolean Check(String strSWID) {
            Log.d("OTAUpdate", "[RemoteFileControl] Check() start!!");

            boolean blRet = false;

            try {
                HttpURLConnection objConnection = null;
                // The placeholders are filled below in order: device ID, image ID and version
                // joined by a dot, model with spaces removed, and locale. For example, image
                // "IMG", version "1.0.5" and model "Tab A" give curfirmwarever=IMG.1.0.5 and
                // devicemodel=TabA.
                String strServerURL = "?action=querynewfirmware&deviceid=%s&curfirmwarever=%s&devicemodel=%s&locale=%s";

                strServerURL = m_strServerURL + String.format(strServerURL, m_strDeviceID, 
                        m_objDeviceInfo.GetImageID() + "." + m_objDeviceInfo.GetVersion(),
                        m_objDeviceInfo.GetBuildModel().replace(" ", ""), m_strLocale);

                // Counts attempts that ended with a status other than 200 or 400. The loop stops
                // after the third such attempt without a trailing sleep, while a 200 or 400 leaves
                // at once.
                int iCount = 0;
                do {
                	Log.d("OTAUpdate", "[RemoteFileControl] Check - strServerURL " + strServerURL);

                	URL objURL = new URL(strServerURL);
                	objConnection = (HttpURLConnection)objURL.openConnection();

        			objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        			objConnection.setReadTimeout(CONNECTION_TIMEOUT);

                	// On a timeout, wait and try once more with a new connection
                	int iResponseCode;
                	// If the second getResponseCode also times out, the exception escapes the loop
                	// to the outer catch and Check fails without further attempts.
                	try {
                		iResponseCode = objConnection.getResponseCode();
                	} catch (SocketTimeoutException e) {
                		Thread.sleep(RETRY_DELAY);
                		Log.d("OTAUpdate", "[RemoteFileControl] Retry Check - strServerURL " + strServerURL);

                		objConnection = (HttpURLConnection)objURL.openConnection();

        				objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        				objConnection.setReadTimeout(CONNECTION_TIMEOUT);

                		iResponseCode = objConnection.getResponseCode();
                	}

                	// A 400 reply carries XML in the error stream with an Error root holding Code
                	// and Message. Every branch here ends in query_sw_fail; the code and message
                	// are only logged.
                	if(iResponseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                		InputStreamReader objInputStream = new InputStreamReader(objConnection.getErrorStream(), "utf-8");
                		DocumentBuilder objBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                		Document objDoc = objBuilder.parse(new InputSource(objInputStream));
                		objInputStream.close();

                		Element objRoot = objDoc.getDocumentElement();
                		if(!objRoot.getTagName().equals("Error")) {
                			m_iLastErrorMessage = R.string.query_sw_fail;
                		} else {
                			NodeList objNode = objRoot.getElementsByTagName("Code");
                			if((objNode == null) || (objNode.getLength() <= 0)) {
                				m_iLastErrorMessage = R.string.query_sw_fail;
                			} else {
                				// getFirstChild is the text node, so an empty Code element throws
                				// here and the outer handler reports query_sw_fail.
                				String strCode = objNode.item(0).getFirstChild().getNodeValue().trim();

                				objNode = objRoot.getElementsByTagName("Message");
                				if((objNode == null) || (objNode.getLength() <= 0)) {
                					m_iLastErrorMessage = R.string.query_sw_fail;
                				} else {
                					String strMessage = objNode.item(0).getFirstChild().getNodeValue().trim();
                					Log.d("OTAUpdate", "[RemoteFileControl] Check fail - strCode: " + strCode + ", strMessage: " + strMessage);

                					m_iLastErrorMessage = R.string.query_sw_fail;
                				}
                			}
                		}

                		break;
                    } else if(iResponseCode == HttpURLConnection.HTTP_OK) {
                    	InputStreamReader objInputStream = new InputStreamReader(objConnection.getInputStream(), "utf-8");
                    	DocumentBuilder objBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    	Document objDoc = objBuilder.parse(new InputSource(objInputStream));
                    	objInputStream.close();

                    	Element objRoot = objDoc.getDocumentElement();
                    	if(!objRoot.getTagName().equals("firmwareupdate")) {
                    		m_iLastErrorMessage = R.string.query_sw_fail;
                    	} else {
                    		// Only the first firmware element is read if the server lists several.
                    		NodeList objNode = objRoot.getElementsByTagName("firmware");
                    		if((objNode == null) || (objNode.getLength() <= 0)) {
                    			m_iLastErrorMessage = R.string.no_update_available;
                    		} else {
                    			Element objFirmware = (Element)objNode.item(0);
                    			String strNewVersion = null;
                    			String strNewDescription = null;
                    			String strNewTotalChecksum = null;
                    			long lNewTotalLength = 0;

                    			// num, name, level and needbackup are only checked for presence;
                    			// their values are never read, but a missing one still fails the
                    			// whole check.
                    			objNode = objFirmware.getElementsByTagName("num");
                    			if((objNode == null) || (objNode.getLength() <= 0)) {
                    				m_iLastErrorMessage = R.string.query_sw_fail;
                    			} else {
                    				objNode = objFirmware.getElementsByTagName("name");
                    				if((objNode == null) || (objNode.getLength() <= 0)) {
                    					m_iLastErrorMessage = R.string.query_sw_fail;
                    				} else {
                    					objNode = objFirmware.getElementsByTagName("object_to_name");
                    					if((objNode == null) || (objNode.getLength() <= 0)) {
                    						m_iLastErrorMessage = R.string.query_sw_fail;
                    					} else {
                    						// Keeps the text after the first dot, which drops the
                    						// image ID prefix: "IMG.1.0.6" gives "1.0.6". With no
                    						// dot, indexOf returns -1, the substring starts at 0
                    						// and the whole text is kept.
                    						strNewVersion = objNode.item(0).getFirstChild().getNodeValue().trim();
                    						strNewVersion = strNewVersion.substring(strNewVersion.indexOf(".") + 1);

                    						// The country code picks the description language,
                    						// e.g. country "DE" selects desc_de. A missing tag
                    						// falls back to desc_en below, and if that is absent
                    						// too, the check fails.
                    						String strDescTag = "desc_" + Locale.getDefault().getCountry().toLowerCase();
                    						Log.d("OTAUpdate", "[RemoteFileControl] strDescTag: " + strDescTag);

                    						objNode = objFirmware.getElementsByTagName(strDescTag);
                    						// This desc_en path and the else path further down
                    						// repeat the same md5, size, level, needbackup and
                    						// downloadurl steps, so a change to one must be
                    						// mirrored in the other.
                    						if((objNode == null) || (objNode.getLength() <= 0)) {
                    							objNode = objFirmware.getElementsByTagName("desc_en");
                    							Log.d("OTAUpdate", "[RemoteFileControl] no match tag, try to use desc_en");

                    							if((objNode == null) || (objNode.getLength() <= 0)) {
                    								m_iLastErrorMessage = R.string.query_sw_fail;
                    							} else {
                    								// getTextContent yields "" for an empty element
                    								// instead of throwing, and that empty text is
                    								// replaced by the no_description string below.
                    								strNewDescription = objNode.item(0).getTextContent().trim();

                    								objNode = objFirmware.getElementsByTagName("md5");
                    								if((objNode == null) || (objNode.getLength() <= 0)) {
                    									m_iLastErrorMessage = R.string.query_sw_fail;
                    								} else {
                    									strNewTotalChecksum = objNode.item(0).getFirstChild().getNodeValue().trim();

                    									objNode = objFirmware.getElementsByTagName("size");
                    									if((objNode == null) || (objNode.getLength() <= 0)) {
                    										m_iLastErrorMessage = R.string.query_sw_fail;
                    									} else {
                    										// A non-numeric size throws NumberFormatException,
                    										// which the outer catch reports as query_sw_fail.
                    										lNewTotalLength = Long.parseLong(objNode.item(0).getFirstChild().getNodeValue().trim());

                    										objNode = objFirmware.getElementsByTagName("level");
                    										if((objNode == null) || (objNode.getLength() <= 0)) {
                    											m_iLastErrorMessage = R.string.query_sw_fail;
                    										} else {
                    											objNode = objFirmware.getElementsByTagName("needbackup");
                    											if((objNode == null) || (objNode.getLength() <= 0)) {
                    												m_iLastErrorMessage = R.string.query_sw_fail;
                    											} else {
                    												objNode = objFirmware.getElementsByTagName("downloadurl");
                    												if((objNode == null) || (objNode.getLength() <= 0)) {
                    													m_iLastErrorMessage = R.string.query_sw_fail;
                    												} else {
                    													m_strDownloadURL = objNode.item(0).getFirstChild().getNodeValue().trim();

                    													String strNewFileID = "unknown";
                    													// The search runs on a lowercased copy, so "fileID"
                    													// matches, and it needs a preceding "&". A fileid
                    													// that comes directly after "?" is therefore not
                    													// found, and the ID stays "unknown".
                    													int iStart = m_strDownloadURL.toLowerCase().indexOf("&fileid=");
                                                                        if(iStart == -1) {
                                                                            SetFile(false);
                                                                        } else {
                                                                            String strFileID = null;

                                                                            // Worked example:
                                                                            // "...?a=1&fileID=pkg%2Fota_2.zip&t=9" yields
                                                                            // "pkg%2Fota_2.zip". That decodes to
                                                                            // "pkg/ota_2.zip", and everything after the last "/"
                                                                            // leaves "ota_2.zip".
                                                                            iStart += "&fileid=".length();
                                                                            int iEnd = m_strDownloadURL.indexOf("&", iStart);
                                                                            if(iEnd == -1) {
                                                                            	strFileID = m_strDownloadURL.substring(iStart);
                                                                            } else {
                                                                            	strFileID = m_strDownloadURL.substring(iStart, iEnd);
                                                                            }
                                                                            strFileID = URLDecoder.decode(strFileID);
                                                                            strFileID = strFileID.substring(strFileID.lastIndexOf('/') + 1);

                                                                            // Compares with the ID already stored: a different
                                                                            // name calls SetFile(true), the same name
                                                                            // SetFile(false), both before the full SetFile
                                                                            // below. The ID passed there is what StartDownload
                                                                            // later reads through GetFileID.
                                                                            if(strFileID.compareTo(GetFileID()) != 0) {
                                                                                strNewFileID = strFileID;
                                                                                SetFile(true);
                                                                            } else {
                                                                                strNewFileID = strFileID;
                                                                                SetFile(false);
                                                                            }
                                                                        }	

                    													if(strNewDescription.compareTo("") == 0) {
                                                                            strNewDescription = m_context.getString(R.string.no_description);
                                                                        }

                    													// Expand size is taken as four times the package size
                    													SetFile(true, strNewFileID, m_objDeviceInfo.GetVersion(),
                                                                            strNewVersion, strNewDescription,
                                                                            lNewTotalLength, 4L * lNewTotalLength,
                                                                            strNewTotalChecksum, -1,
                                                                        "", "", "");

                    													// Reached only when every required tag was found.
                    													// For example, a size of 300000000 is stored with an
                    													// expand size of 1200000000, and the checksum is the
                    													// md5 text as sent.
                    													blRet = true;
                    												}
                    											}
                    										}
                    									}
                    								}
                    							}
                    						} else {
                    							// Continues as the desc_en path above does, but with
                    							// the description for the device's country.
                    							strNewDescription = objNode.item(0).getTextContent().trim();

                    							objNode = objFirmware.getElementsByTagName("md5");
                    							if((objNode == null) || (objNode.getLength() <= 0)) {
                    								m_iLastErrorMessage = R.string.query_sw_fail;
                    							} else {
                    								strNewTotalChecksum = objNode.item(0).getFirstChild().getNodeValue().trim();

                    								objNode = objFirmware.getElementsByTagName("size");
                    								if((objNode == null) || (objNode.getLength() <= 0)) {
                    									m_iLastErrorMessage = R.string.query_sw_fail;
                    								} else {
                    									lNewTotalLength = Long.parseLong(objNode.item(0).getFirstChild().getNodeValue().trim());

                    									objNode = objFirmware.getElementsByTagName("level");
                    									if((objNode == null) || (objNode.getLength() <= 0)) {
                    										m_iLastErrorMessage = R.string.query_sw_fail;
                    									} else {
                    										objNode = objFirmware.getElementsByTagName("needbackup");
                    										if((objNode == null) || (objNode.getLength() <= 0)) {
                    											m_iLastErrorMessage = R.string.query_sw_fail;
                    										} else {
                    											objNode = objFirmware.getElementsByTagName("downloadurl");
                    											if((objNode == null) || (objNode.getLength() <= 0)) {
                    												m_iLastErrorMessage = R.string.query_sw_fail;
                    											} else {
                    												m_strDownloadURL = objNode.item(0).getFirstChild().getNodeValue().trim();

                    												String strNewFileID = "unknown";
                    												int iStart = m_strDownloadURL.toLowerCase().indexOf("&fileid=");
                                                                    if(iStart == -1) {
                                                                        SetFile(false);
                                                                    } else {
                                                                        String strFileID = null;

                                                                        iStart += "&fileid=".length();
                                                                        int iEnd = m_strDownloadURL.indexOf("&", iStart);
                                                                        if(iEnd == -1) {
                                                                        	strFileID = m_strDownloadURL.substring(iStart);
                                                                        } else {
                                                                        	strFileID = m_strDownloadURL.substring(iStart, iEnd);
                                                                        }
                                                                        strFileID = URLDecoder.decode(strFileID);
                                                                        strFileID = strFileID.substring(strFileID.lastIndexOf('/') + 1);

                                                                        if(strFileID.compareTo(GetFileID()) != 0) {
                                                                            strNewFileID = strFileID;
                                                                            SetFile(true);
                                                                        } else {
                                                                            strNewFileID = strFileID;
                                                                            SetFile(false);
                                                                        }
                                                                    }	

                    												if(strNewDescription.compareTo("") == 0) {
                                                                        strNewDescription = m_context.getString(R.string.no_description);
                                                                    }

                    												// Expand size is taken as four times the package size
                    												SetFile(true, strNewFileID, m_objDeviceInfo.GetVersion(),
                                                                        strNewVersion, strNewDescription,
                                                                        lNewTotalLength, 4L * lNewTotalLength,
                                                                        strNewTotalChecksum, -1,
                                                                    "", "", "");

                    												blRet = true;
                    											}
                    										}
                    									}
                    								}
                    							}
                    						}
                    					}
                    				}
                    			}
                    		}
                    	}

                    	// Any 200 reply ends the loop, whether or not its XML was usable, so a
                    	// malformed body is not fetched again.
                    	break;
                	} else {
                		// Any other status, such as 500, is logged and sets query_sw_fail. Another
                		// attempt follows after RETRY_DELAY until three have been made.
                		Log.d("OTAUpdate", "[RemoteFileControl] Check fail - objConnection.getResponseMessage() " + objConnection.getResponseMessage());
                		m_iLastErrorMessage = R.string.query_sw_fail;
                	}

                	iCount++;
                	if(iCount >= 3) {
                		break;
                	}

                	Thread.sleep(RETRY_DELAY);
                } while(true);
            } catch(Exception e) {
                e.printStackTrace();
                m_iLastErrorMessage = R.string.query_sw_fail;
            }

            // True only when the full SetFile call was reached.
            return blRet;
        }

		
		/**
		 * Starts or resumes the package download. When no file ID is stored, Check runs first to
		 * fetch the metadata and download URL; otherwise the stored ID is used directly. Failures
		 * go to m_objDownload.DownloadFail with the current m_iLastErrorMessage.
		 */
		@Override
		public void StartDownload(String strsender) {
			if(!Login("Instance")) {
				m_objDownload.DownloadFail(m_iLastErrorMessage);
			} else {
				if(GetFileID().length() == 0) {
					if(!Check("")) {
						m_objDownload.DownloadFail(m_iLastErrorMessage);
					} else {
						// Fixes the ID handed to Download before the offset is chosen.
						m_strID = GetFileID();
						m_lOffset = 0;

						// The local path depends on whether the stored file is a delta package,
						// the same choice Download uses for FILENAME.
						File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(m_context, GetFileIsDelta()));
						if(!fUpdate.exists()) {
							Download();
						} else {
							// When GetFileMustUpdate is true, the existing file is deleted and the
							// download restarts at offset 0. Otherwise its length becomes the
							// resume offset, e.g. a 52428800-byte file resumes at byte 52428800.
							if(GetFileMustUpdate()) {
								MediaStorage.DeleteFile(m_context, fUpdate);
								Download();
							} else {
								m_lOffset = fUpdate.length();
								Download();
							}
						}
					}
				} else {
					// Same resume logic as above, without a Check. m_strDownloadURL keeps whatever
					// this object last stored, which is empty if Check has not run on it.
					m_strID = GetFileID();
					m_lOffset = 0;

					File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(m_context, GetFileIsDelta()));
					if(!fUpdate.exists()) {
						Download();
					} else {
						if(GetFileMustUpdate()) {
							MediaStorage.DeleteFile(m_context, fUpdate);
							Download();
						} else {
							m_lOffset = fUpdate.length();
							Download();
						}
					}
				}
			}
		}
		
		/**
		 * Deletes the package of the other kind (full when a delta is stored, delta when a full
		 * one is stored), leaving at most the current kind's file. It then calls KeepFiles and
		 * SetFile(false) before broadcasting.
		 */
		@Override
		protected void Download() {
			Log.d("OTAUpdate", "[RemoteFileControl] Download()");

			File fDelete = new File(RecoveryControl.GetDefaultPackagePath(m_context, !GetFileIsDelta()));
			if(fDelete.exists()) {
				MediaStorage.DeleteFile(m_context, fDelete);
			}

			KeepFiles();

			SetFile(false);

			// The transfer itself is done by whatever receives
			// ACTION_AFTER_START_DOWNLOAD_SERVICE, and this method returns once the broadcast is
			// sent. SESSION is always empty here, and OFFSET tells the receiver where to resume.
			Intent objIntent = new Intent("ACTION_AFTER_START_DOWNLOAD_SERVICE");
            Bundle objInput = new Bundle();
            objInput.putString("SERVER_TYPE", m_strServerType);
            objInput.putBoolean("ISDELTA", GetFileIsDelta());
            objInput.putString("URL", m_strDownloadURL);
            objInput.putString("SESSION", "");
            objInput.putString("ID", m_strID);
            objInput.putLong("OFFSET", m_lOffset);
            objInput.putString("FILENAME", RecoveryControl.GetDefaultPackagePath(m_context, GetFileIsDelta()));
            objIntent.putExtras(objInput);
            m_context.sendBroadcast(objIntent);
		}
		
		
		/**
		 * Sends one download or install outcome to the servlet and returns true when it answers
		 * 200. Login runs first to refresh the fields used in the URL. The device ID, model and
		 * current version come from those fields and m_objDeviceInfo.
		 */
		@Override
		public boolean SendReport(String strDeviceID, String strInternalModel, String strImageID, String strCurrentVersion,
			String strFromVersion, String strTargerVersion, int iErrorCode, int iStatus, boolean blIsResend, boolean blNeedLogin, String strTime) {
            boolean blRet = false;

            if(!Login("Instance")) {
                blRet = false;
            } else {
                try {
                    // Statuses before the download start are not sent, yet the method still
                    // returns true.
                    if(iStatus < OTAUtils.STATUS_START_DOWNLOAD) {
                        Log.d("OTAUpdate", "[RemoteFileControl] Skip SendReport because iStatus < STATUS_START_DOWNLOAD");

                        blRet = true;
                    } else {
                        HttpURLConnection objConnection = null;
                        String strServerURL = "?action=reportsubmit&deviceid=%s&errorcode=%s&errormsg=%s&curfirmwarever=%s&updatefrom=%s&updateto=%s&stage=%s&devicemodel=%s&locale=%s";

                        // Only STATUS_UPGRADE_COMPLETE is reported as stage "update"; every other
                        // status at or above STATUS_START_DOWNLOAD is reported as "download".
                        String strStage = "download";
                        if(iStatus == OTAUtils.STATUS_UPGRADE_COMPLETE) {
                            strStage = "update";
                        }

                        // Report the error text in English, then restore the original locale
                        String strErrorMsg = "success";
                        // iErrorCode serves both as the numeric errorcode parameter and as a
                        // string resource ID. A value of 0 sends the literal "success" instead of
                        // a looked-up text.
                        if(iErrorCode != 0) {
                            Resources objCurrentResources = m_context.getResources();
                            // Works on a copy of the configuration and builds a separate Resources
                            // object set to Locale.US, so the text comes out in US English.
                            // URLEncoder then turns spaces into "+" and escapes other reserved
                            // characters so the text fits in the query.
                            Configuration objConfig = new Configuration(objCurrentResources.getConfiguration());
                            Locale objOldLocale = objConfig.locale;
                            objConfig.locale = Locale.US;
                            Resources objNewResources = new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
                            strErrorMsg = URLEncoder.encode(objNewResources.getString(iErrorCode));
                            objConfig.locale = objOldLocale;
                            new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
                        }
                        // Each version is prefixed with the image ID and a dot. For example, going
                        // from "1.0.5" to "1.0.6" with image "IMG" gives updatefrom=IMG.1.0.5 and
                        // updateto=IMG.1.0.6.
                        strServerURL = m_strServerURL + String.format(strServerURL, m_strDeviceID, iErrorCode, strErrorMsg,
                                m_objDeviceInfo.GetImageID() + "." + m_objDeviceInfo.GetVersion(),
                                m_objDeviceInfo.GetImageID() + "." + strFromVersion,
                                m_objDeviceInfo.GetImageID() + "." + strTargerVersion,
                                strStage,
                                m_objDeviceInfo.GetBuildModel().replace(" ", ""), m_strLocale);

                        // Same attempt scheme as Check, but only a 200 stops early. Any other
                        // status, including 400, is tried again, and three failed attempts return
                        // false.
                        int iCount = 0;
                        do {
                        	Log.d("OTAUpdate", "[RemoteFileControl] SendReport - strServerURL " + strServerURL);

                        	URL objURL = new URL(strServerURL);
                        	objConnection = (HttpURLConnection)objURL.openConnection();

        					objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        					objConnection.setReadTimeout(CONNECTION_TIMEOUT);

                        	// On a timeout, wait and try once more with a new connection
                        	int iResponseCode;
                        	// A second timeout here propagates to the catch below, and the method
                        	// returns false.
                        	try {
                        		iResponseCode = objConnection.getResponseCode();
                        	} catch (SocketTimeoutException e) {
                        		Thread.sleep(RETRY_DELAY);
                        		Log.d("OTAUpdate", "[RemoteFileControl] Retry SendReport - strServerURL " + strServerURL);

                        		objConnection = (HttpURLConnection)objURL.openConnection();

        						objConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        						objConnection.setReadTimeout(CONNECTION_TIMEOUT);

                        		iResponseCode = objConnection.getResponseCode();
                        	}

                        	if(iResponseCode == HttpURLConnection.HTTP_OK) {
                            	blRet = true;

                            	break;
                        	} else {
                        		Log.d("OTAUpdate", "[RemoteFileControl] SendReport fail - objConnection.getResponseMessage() " + objConnection.getResponseMessage());
                        	}

                        	iCount++;
                        	if(iCount >= 3) {
                        		break;
                        	}

                        	Thread.sleep(RETRY_DELAY);
                        } while(true);
                    }
                } catch(Exception e) {
                    // Any exception, including a malformed URL or an interrupted sleep, yields
                    // false; m_iLastErrorMessage is not set on this path.
                    e.printStackTrace();

                    blRet = false;
                }
            }

			return blRet;
		}
    }
