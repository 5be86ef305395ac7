/*
 * Shows or clears a "new" marker on this preference's row each time its view is bound. It reads
 * the stored APK entries from PackageHandler and stops at the first package whose stored version
 * is higher than the installed version code. It also checks RemoteFileControl for a pending system
 * update file ID. Either finding shows the marker text.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.util.ArrayList;

public class SoftwareUpdatePreference extends Preference {
	public SoftwareUpdatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	// Override the onBindView method
	protected void onBindView(View view) {
		// Run the default binding first
		super.onBindView(view);
		Log.d("OTAUpdate","[SoftwareUpdatePreference ] onBindView()");
		// The bound layout must contain a TextView with id ItemNew; without it tvNew is null and
		// the setText calls below throw NullPointerException.
		TextView tvNew = (TextView) view.findViewById(R.id.ItemNew);
		//check whether exist APK update
		boolean blHaveAPKupdate = false;
        ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfo = PackageHandler.DeserializeAPKInfo(getContext());
        for (int i = 0; i < lsAPKInfo.size(); i++)
        {
            DictionaryEntry<String,Object>[] objCurrent = lsAPKInfo.get(i);
            String strPackageName = "";
            // An entry lacking either key keeps an empty package name or version 0.
            int iVersion = 0;

            for (int j = 0; j < objCurrent.length; j++)
            {
                if (objCurrent[j].GetKey().equals("packageName"))
                    strPackageName = objCurrent[j].GetValue().toString();
                else if (objCurrent[j].GetKey().equals("packageVersion"))
                    iVersion = Integer.valueOf(objCurrent[j].GetValue().toString());
            }
            int iLocalVersion = PackageHandler.GetInstalledPackageVersionCode(getContext().getPackageManager(),strPackageName);
            // Example: stored version 12 and installed code 10 gives 10 < 12, so an update is
            // flagged and the break skips the remaining entries.
            if (iLocalVersion < iVersion)
            {
                blHaveAPKupdate = true;
                break;
            }

        }
        RemoteFileControl filecontrol = RemoteFileControl.GetInstance(getContext());
		// Judge whether an APK or system update is available
        if (blHaveAPKupdate || (!filecontrol.GetFileID().equals("")))
        {
			//new version exists, display the new item
			tvNew.setText(R.string.new_forpreference);
			tvNew.setVisibility(View.VISIBLE);
         	Log.d("OTAUpdate","[SoftwareUpdatePreference] Whether has APKupdate:" + blHaveAPKupdate);
			Log.d("OTAUpdate","[SoftwareUpdatePreference] Systemupdate FileID:" + filecontrol.GetFileID());
		} else {
			// The view stays visible in both branches; with no update only its text is emptied.
			tvNew.setText("");
			tvNew.setVisibility(View.VISIBLE);
			Log.d("OTAUpdate","[SoftwareUpdatePreference] No avaliable update before check");
		}
	}
}
