/*
 * Checks the package named in a received broadcast with ScanPkgList. When the scan finds a
 * has999App or hasOver999App result and hasThisSpaApp is false, it stores the package under
 * warn_install and warn_package in the ScanFile preferences and posts a notification that opens
 * SpaTextAuthenticate.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class InstallIntentReceiver extends BroadcastReceiver {

    String TAG="InstallIntentReceiver";

    Context ctx;
    PackageManager pkgMgr;
    NotificationManager nm;

    ScanPkgList scanList;

    String installPkgName="";

    public InstallIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (SpaTextConsts.debugLevel>7) Log.i(TAG,"received intent for add/changed/replaced/install");

        ctx=context;
        pkgMgr = context.getPackageManager();
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        installPkgName=intent.getDataString();
        // The data string has the form package:<name>, and everything after the first colon is
        // kept. With no colon, indexOf gives -1 and the whole string is kept.
        installPkgName=installPkgName.substring(installPkgName.indexOf(":")+1,installPkgName.length());

        if (SpaTextConsts.debugLevel>7) Log.i(TAG,"new scan for:"+installPkgName);

        scanList = new ScanPkgList();
        // The SMS scan runs only when addInstalledApp accepts the package.
        if (scanList.addInstalledApp(pkgMgr, installPkgName)) {
            scanList.scanForSMS(pkgMgr);

            if (SpaTextConsts.debugLevel>7) Log.i(TAG,"scanned : scanList.has999App(): "+scanList.has999App()+" scanList.hasOver999App(): "+scanList.hasOver999App());

            // & and | do not short-circuit, so all three checks run every time.
            if (!scanList.hasThisSpaApp(ctx) & (scanList.has999App() | scanList.hasOver999App())) {
                if (SpaTextConsts.debugLevel>7) Log.i(TAG, "found high-priority install");

                SharedPreferences settings = ctx.getSharedPreferences("ScanFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("warn_install", true);
                editor.putString("warn_package", installPkgName);
                // commit writes both values synchronously, before the notification is posted.
                editor.commit();

                sendNotification(ctx);
            }

            if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "scanned for SMS apps");

        }

    }

    /**
     * Relies on nm, which onReceive assigns, so it must run after that assignment.
     */
    private void sendNotification(Context context) {

        // show the auth activity on top
        Intent notificationIntent = new Intent(context, SpaTextAuthenticate.class);
        notificationIntent.putExtra(SpaTextConsts.AUTH_STATUS, false);
        // AUTH_STATUS false goes to the authentication screen. CLEAR_TOP with SINGLE_TOP reuses an
        // instance already in the task and clears the activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        int icon = R.drawable.notification_icon;
        CharSequence tickerText = context.getString(R.string.statusNotificationTicker);
        CharSequence contentTitle = context.getString(R.string.statusNotificationTitle);
        CharSequence contentText = context.getString(R.string.statusNotificationText);

        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // The id is fixed, so a newer warning replaces one still shown. FLAG_AUTO_CANCEL removes
        // the notification when it is tapped.
        nm.notify(R.string.smsNotificationID, notification);
    }

}
