/*
 * Drives an automated test run of the app: while the testing flag is on, it fakes taps on
 * preferences or views after a delay, and it finally writes a success or fail report. GetInstance
 * creates one shared instance that holds the flag and the report, log and flag-file paths.
 * StartTest or a leftover flag file turns testing on, and CreateReport writes the result and turns
 * it off. KeepTestingAfterReboot writes the report path into the flag file, so a later GetInstance
 * in a new process picks the run back up.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.OTAUpdate.WebService.ServerProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class AutoTester 
{
	public final static String TAG = "OTAUpdate.AutoTest";
	public final static String TEST_FLAG_FILE = "TestFlag";
	/**
	 * Default wait before a simulated tap, in milliseconds (3 seconds).
	 */
	public final static int TOUCH_ONCE_DELAY = 3000;
	
	protected static AutoTester m_objInstance = null;
	
	protected boolean m_blTesting = false;
	protected String m_strReportPath = null;
	protected File m_fReport = null;
	protected File m_fLogFolder = null;
	protected File m_fLog = null;
	protected File m_fTestFlag = null;
	
	/**
	 * Creates the instance lazily; only this first call reads the flag file, and later calls
	 * ignore the context they pass.
	 */
	public static AutoTester GetInstance(Context context)
	{
		if(m_objInstance == null)
		{
			m_objInstance = new AutoTester();
			
			try
			{
				m_objInstance.m_fTestFlag = new File(context.getFilesDir().getPath(), TEST_FLAG_FILE);
				
				if(m_objInstance.m_fTestFlag.exists())
				{	    
				    BufferedReader objReader = new BufferedReader(new FileReader(m_objInstance.m_fTestFlag), 256);
				    // The first line of the flag file is the report path. An empty file gives
				    // null, which makes InitFiles throw, so the catch leaves testing off and the
				    // flag file in place.
				    String strReportPath = objReader.readLine();
				    m_objInstance.InitFiles(strReportPath);
				    objReader.close();
				    Log.d(TAG, "[AutoTester] GetInstance() - Test flag exists: " + strReportPath);
				    
				    // Deleting the flag makes a resumed run one-shot; KeepTestingAfterReboot must
				    // write it again for the run to survive another restart.
				    m_objInstance.m_fTestFlag.delete();
				    m_objInstance.m_blTesting = true;
				}
			}
			catch(Exception e)
			{
				Log.d(TAG, "[AutoTester] GetInstance() fail");
				e.printStackTrace();
			}
		}
				
		return m_objInstance;
	}
	
	public void KeepTestingAfterReboot()
	{
		if(m_blTesting)
		{
			Log.d(TAG, "[AutoTester] KeepTestingAfterReboot()");
			
			try
			{
				// Overwrites the flag file with the current report path, which GetInstance reads
				// back as its first line.
				FileWriter objFlag = new FileWriter(m_fTestFlag);
				objFlag.write(m_strReportPath);
				objFlag.close();
			}
			catch(Exception e)
			{	
				Log.d(TAG, "[AutoTester] KeepTestingAfterReboot() fail");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Derives every output file from the report path: for "/sdcard/test/result" the log goes to
	 * "/sdcard/test/OTAUpdate_Log/ErrorMessage". Old report and log files are deleted first, so a
	 * run never shows a previous result.
	 */
	protected void InitFiles(String strReportPath)
	{
		m_strReportPath = strReportPath;
		
		m_fReport = new File(strReportPath);
		m_fReport.delete();
		
		m_fLogFolder = new File(m_fReport.getParent() + "/OTAUpdate_Log");
		m_fLogFolder.mkdirs();
		
		m_fLog = new File(m_fLogFolder.getPath(), "ErrorMessage");
		m_fLog.delete();
	}
	
	public void StartTest(Context context, String strServerURL, String strReportPath)
	{
		Log.d(TAG, "[AutoTester] StartTest() - strReportPath: " + strReportPath);
		
		m_blTesting = true;
		
		try
		{
			InitFiles(strReportPath);
			// A null or empty URL falls back to the default entry server URL, which is passed with
			// the flag true instead of false.
			if(strServerURL != null && !strServerURL.equals(""))
			{
				Log.d(TAG, "[AutoTester] strServerURL:" + strServerURL);
				ServerProperty.SetEnrtyServerURL(context, strServerURL, false);
			}
			else
			{
				Log.d(TAG, "[AutoTester] set server URL to default");
				ServerProperty.SetEnrtyServerURL(context, ServerProperty.GetDefaultEnrtyServerURL(context), true);
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "[AutoTester] StartTest() fail");
			// A failure during setup switches testing back off, so later TouchOnce and
			// CreateReport calls do nothing.
			m_blTesting = false;
			e.printStackTrace();
		}
	}
	
	public void EndTest()
	{
		if(m_blTesting)
		{
			Log.d(TAG, "[AutoTester] EndTest()");	
			m_blTesting = false;
		}
	}
	
	public void CreateReport(boolean blIsSuccess, String strMessage)
	{
		if(m_blTesting)
		{	
			// Ending the test first means a run gives at most one report; later calls find testing
			// off and return.
			EndTest();
			Log.d(TAG, "[AutoTester] CreateReport() - blIsSuccess: " + blIsSuccess + ", strMessage: " + strMessage);
			
			try
			{
				FileWriter objReport = new FileWriter(m_fReport);
				
				if(blIsSuccess)
				{
					objReport.write("success");
				}
				else
				{
					// On failure the message goes to the separate ErrorMessage log, while the
					// report holds only the word.
					objReport.write("fail");
					
					FileWriter objLog = new FileWriter(m_fLog);
					objLog.write(strMessage);
					objLog.close();
				}
				
				objReport.close();
			}
			catch(Exception e)
			{
				Log.d(TAG, "[AutoTester] CreateReport() fail");
				e.printStackTrace();
			}
		}
	}
	
	public void TouchOnce(final Preference objPreference, final PreferenceScreen objPrefScreen, final Activity objActivity)
	{
		TouchOnce(objPreference, objPrefScreen, objActivity, TOUCH_ONCE_DELAY);
	}
	
	public void TouchOnce(final Preference objPreference, final PreferenceScreen objPrefScreen, final Activity objActivity, final int iDelayClick)
	{
		if(m_blTesting)
		{
			Log.d(TAG, "[AutoTester] " + objPreference.getTitle() + " will be touched after " + iDelayClick + " ms");
			
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The delay runs on the helper thread, so the calling thread is not
						// blocked while it waits.
						Thread.sleep(iDelayClick);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
									
					Log.d(TAG, "[AutoTester] TouchOnce " + objPreference.getTitle());	
									
					objActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Simulates the click by passing the preference's order as the row
							// position, so it hits the intended row only when that order matches
							// the row's place in the screen's list.
							objPrefScreen.onItemClick(null, null, objPreference.getOrder(), 0);
						}
					});
				}
			});
							
			t.start();	
		}
	}
	
	public void TouchOnce(View objTarget, Activity objActivity)
	{
		TouchOnce(objTarget, objActivity, TOUCH_ONCE_DELAY);
	}
	
	public void TouchOnce(final View objTarget, final Activity objActivity, final int iDelayClick)
	{
		if(m_blTesting)
		{
			Log.d(TAG, "[AutoTester] " + 
					objActivity.getResources().getResourceEntryName(objTarget.getId())+ " will be touched after " + iDelayClick + " ms");
			
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(iDelayClick);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					Log.d(TAG, "[AutoTester] TouchOnce " + 
							objActivity.getResources().getResourceEntryName(objTarget.getId()));	
									
					objActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Both events share the same down time and an event time 100 ms later,
							// and both hit the view's top-left corner (0, 0).
							long lDownTime = SystemClock.uptimeMillis();
							long lEventTime = SystemClock.uptimeMillis() + 100;
							float fX = 0.0f;
							float fY = 0.0f;
							int iMetaState = 0;
							MotionEvent eventDown = MotionEvent.obtain(lDownTime, lEventTime, MotionEvent.ACTION_DOWN, fX, fY, iMetaState);
							objTarget.dispatchTouchEvent(eventDown);
							
							try
							{
								// This pause runs on the UI thread and holds it for 300 ms between
								// press and release.
								Thread.sleep(300);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							MotionEvent eventUp = MotionEvent.obtain(lDownTime, lEventTime, MotionEvent.ACTION_UP, fX, fY, iMetaState);
							objTarget.dispatchTouchEvent(eventUp);
						}
					});
				}
			});
			
			t.start();	
		}
	}
}
