/*
 * Keeps the application context in a static field from onCreate, so static code can reach a
 * Context.
 */
package com.melrolia.OTAUpdate;

import android.app.Application;
import android.content.Context;

public class OTAUpdate extends Application
{
	private static Context m_objContext = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_objContext = getApplicationContext();
	}

	public static Context GetContext()
	{
		return m_objContext;
	}
}
