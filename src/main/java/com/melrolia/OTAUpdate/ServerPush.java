/*
 * Connects the app to a push proxy that it reaches through broadcasts. It checks that a proxy
 * receiver is installed, registers or unregisters under the push ID "OTA_UPDATE", logs
 * registration results, and turns pushed commands into update actions. CheckNow forwards a check
 * request only while auto update is enabled and otherwise unregisters. FlashTo hands a software ID
 * to OTAService, starting the service when it is not running.
 */
package com.melrolia.OTAUpdate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class ServerPush
{
   public static final String ACCOUNT_TYPE = "com.melrolia.account";

   /**
    * True if any receiver of the REGISTER action belongs to a package whose name starts with the
    * proxy prefix. Receivers from other packages are ignored, and a null or empty query result
    * gives false.
    */
   public static boolean CheckRequiredPackage(Context context)
   {
      List<ResolveInfo> lsReceivers = context.getPackageManager().queryBroadcastReceivers(new Intent("com.melrolia.C2DMProxy.intent.REGISTER"), 0);

      if ((lsReceivers != null) && !lsReceivers.isEmpty())
      {
         ResolveInfo objRri = null;
         ActivityInfo objInfo = null;
         for (int i = 0;i < lsReceivers.size();i ++)
         {
            objRri = lsReceivers.get(i);

            objInfo = objRri.activityInfo;

            if ((objInfo != null) && (objInfo.packageName != null) && objInfo.packageName.startsWith("com.melrolia.C2DMProxy"))
            {
               return true;
            }
         }
      }

      return false;
   }
   
   public static void Register(Context context)
   {
      DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(context);
      String strDeviceID = objDeviceInfo.GetDeviceID();
      // A null or empty device ID is replaced by the serial number before being sent.
      if (strDeviceID == null || strDeviceID.equals(""))
      {
         strDeviceID = objDeviceInfo.GetSerialNumber();
      }
      
      // These values travel in the PUSH_CONDITION extra; SdkVersion is taken from Build rather
      // than from DeviceInfo.
      Bundle objCondition = new Bundle();
      objCondition.putString("InternalModel", objDeviceInfo.GetInternalModel());
      objCondition.putString("ImageID", objDeviceInfo.GetImageID());
      objCondition.putString("Version", objDeviceInfo.GetVersionWithoutCDA());
      objCondition.putString("SubVersion", objDeviceInfo.GetSubVersion());
      objCondition.putString("DeviceID", strDeviceID);
      objCondition.putString("MCC", objDeviceInfo.GetSimMCC());
      objCondition.putString("MNC", objDeviceInfo.GetSimMNC());
      objCondition.putString("SdkVersion", Integer.toString(Build.VERSION.SDK_INT));
      objCondition.putString("Density", objDeviceInfo.GetDensity());
      Intent objRegIntent = new Intent("com.melrolia.C2DMProxy.intent.REGISTER");
      // The SENDER extra is a broadcast PendingIntent aimed at this app's package, from which the
      // receiver can read the sending package. Register and Unregister each pass their own
      // OTAUtils request code.
      objRegIntent.putExtra("SENDER", PendingIntent.getBroadcast(context, OTAUtils.COM_MELROLIA_C2DMPROXY_INTENT_REGISTER, new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
      objRegIntent.putExtra("PUSH_ID", "OTA_UPDATE");
      objRegIntent.putExtra("PUSH_CONDITION", objCondition);
      context.sendBroadcast(objRegIntent);
   }

   public static void Unregister(Context context)
   {
      Intent objUnRegIntent = new Intent("com.melrolia.C2DMProxy.intent.UNREGISTER");
      objUnRegIntent.putExtra("SENDER", PendingIntent.getBroadcast(context, OTAUtils.COM_MELROLIA_C2DMPROXY_INTENT_UNREGISTER, new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
      objUnRegIntent.putExtra("PUSH_ID", "OTA_UPDATE");
      context.sendBroadcast(objUnRegIntent);
   }

   /**
    * Only logs. Results addressed to another package are skipped, and for this package any code
    * other than REGISTER_SUCCESS or UNREGISTER_SUCCESS, including a missing one, is logged as a
    * failure with no retry.
    */
   public static void Registration(Context context, Bundle objValues, String strTargetPackage)
   {
      if (objValues != null)
      {
         String strResult = objValues.getString("RESULT_CODE");

         Log.d("OTAUpdate", "Registration - strResult: " + strResult);
         
         if (strTargetPackage != null && strTargetPackage.equals(context.getPackageName()))
         {
            if (strResult == null || (!strResult.equals("REGISTER_SUCCESS") && !strResult.equals("UNREGISTER_SUCCESS")))
            {
               Log.d("OTAUpdate", "Registration - fail");
            }
         }
         else
         {
            Log.d("OTAUpdate", "Registration - skip because target package is not the same");
         }
      }
   }

   /**
    * When auto update is on, broadcasts CHECK_NOW tagged as coming from the server; otherwise it
    * unregisters from the proxy instead of checking.
    */
   public static void CheckNow(Context context, Bundle objValues)
   {
      OTAUtils utils = OTAUtils.GetInstance(context);
      if (utils.getAutoUpdate())
      {
         Intent i = new Intent("com.melrolia.OTAUpdate.CHECK_NOW");
         i.putExtra("SENDER","SENDER_CHECK_FROM_SERVER");
         context.sendBroadcast(i);
         return;
      }
      Unregister(context);
   }

   /**
    * objValues must be non-null, and its "ID" value is passed on as SWID, or null if absent. A
    * running service receives a broadcast with action ACTION_FLASHTO_SERVICE; otherwise OTAService
    * is started with EXTRA_ACTION set to that same name.
    */
   public static void FlashTo(Context context, Bundle objValues)
   {
      String strSWID = objValues.getString("ID");
      OTAUtils utils = OTAUtils.GetInstance(context);
      if (!utils.isOTAServiceAlive(context))
      {
         Intent i = new Intent(context, OTAService.class);
         i.putExtra("EXTRA_ACTION", "ACTION_FLASHTO_SERVICE");
         Bundle b = new Bundle();
         b.putString("SWID", strSWID);
         i.putExtras(b);
         Log.d("OTAUpdate", "[OTAServerPush] startService()");
         context.startService(i);
      }else {
         Intent i = new Intent("ACTION_FLASHTO_SERVICE");
         Bundle b = new Bundle();
         b.putString("SWID", strSWID);
         i.putExtras(b);
         Log.d("OTAUpdate", "[OTAServerPush] sendBroadcast()");
         context.sendBroadcast(i);
      }
        
   }
}
