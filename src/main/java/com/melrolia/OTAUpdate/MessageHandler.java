/*
 * Performs UI actions on this Handler's thread for messages posted from other threads: what
 * selects the action and obj carries the widget or dialog it acts on.
 */
package com.melrolia.OTAUpdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

public class MessageHandler extends Handler
{
	public static final int UI_SET_TEXT = 0;
	public static final int UI_SHOW_ALERT = 1;
	public static final int UI_SHOW_PROGRESS_SPINNER = 2;
	public static final int UI_ENABLE_BUTTON = 3;

	public void handleMessage (Message msg)
	{
		switch (msg.what)
		{
			case UI_SET_TEXT:
				if (msg.obj != null)
				{
					TextView objTarget = (TextView)msg.obj;
					// arg1 is passed to setText(int), so it must be a string resource id, not a
					// number to display.
					objTarget.setText (msg.arg1);
				}
				else
				{
					// A null obj returns early and skips the base handleMessage.
					return;
				}
				break;

			case UI_SHOW_ALERT:
				if (msg.obj != null)
				{
					AlertDialog.Builder objTarget = (AlertDialog.Builder)msg.obj;
					objTarget.show ();
				}
				else
				{
					return;
				}
				break;

			case UI_SHOW_PROGRESS_SPINNER:
				if (msg.obj != null)
				{
					ProgressDialog objTarget = (ProgressDialog)msg.obj;
					objTarget.show ();
				}
				else
				{
					return;
				}
				break;
				
			case UI_ENABLE_BUTTON:
				if (msg.obj != null)
				{
					Button objTarget = (Button)msg.obj;
					objTarget.setEnabled (true);
				}
				else
				{
					return;
				}
				break;
		}
		super.handleMessage (msg);
	}
}
