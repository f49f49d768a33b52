package com.lanvatec.engeldroidtab.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.lanvatec.engeldroidtab.EngelTabMain2;
import com.lanvatec.utils.FileUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

public class OnUpgradeReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// delete all old APK files in main storage
		FileUtils.deleteAllApk(context.getFilesDir().getAbsolutePath());

		// if its engel, we make a call to restart the engel app
		Uri data = intent.getData();
		if (data != null) {
			String pkg = data.getSchemeSpecificPart();
			EasyTracker.getInstance().setContext(context);
			Tracker t = EasyTracker.getTracker();
			t.sendEvent("packet_downloaded", intent.getAction(),pkg, 0L);
			// Only this app's own package triggers a relaunch, and only when no other process of
			// it is running.
			if (pkg.equals("com.lanvatec.engeldroidtab")) {
				if (!isEngelRunning(context)) {
					//make call to start engel
					Intent i = new Intent(context, EngelTabMain2.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
		}
	}
	
	// check if Engel is running or not
	private boolean isEngelRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {
			// this receiver's own process is not a running Engel
			if (procInfos.get(i).processName.equals("com.lanvatec.engeldroidtab") && procInfos.get(i).pid != Process.myPid()) {
				return true;
			}
		}
		return false;
	}
}
