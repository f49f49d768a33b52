package com.lanvatec.engeldroidtab.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvatec.engeldroidtab.R;
import com.lanvatec.utils.FileUtils;

public class EngelUpdateService extends Service{
	UpdatesManager upManager;
	private Handler updatesHandler;
	private BroadcastReceiver updateReceiver;
	NotificationManager notificationManager;
	int mNotificationId;
	NotificationCompat.Builder mBuilder;
	static final public int DO_UPDATE = 1;
	/**
	 * Bound clients send DO_UPDATE through this messenger to start a check right away instead of
	 * waiting for the timer.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * 4*60*60*1000 = 14,400,000 ms, so checks repeat every four hours once no upgrades are
	 * pending.
	 */
	private static final long UPDATE_TIME_LONG = 4*60*60*1000; // hs, mins, secs, mil.
	private static final String ENGEL_INSTALLER = "com.android.engelinstaller";
	
	
	//check with package manager if the Engel installer is present.
	private boolean hasEngelInstaller(){
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try{
		    pm.getPackageInfo(ENGEL_INSTALLER,  PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e){
		    app_installed = false;
		}
		return app_installed;
	}
	
	//in case is the first run, we need to make sure everything is in order and ready to go
	// create all needed variables, recievers, handlers, etc.
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MPB", "Service created");
		 // Install notices get ids 1, 2, 3… so each one stays visible on its own; every check
		 // cycle resets the count to 1.
		 mNotificationId = 1;
		 notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 updatesHandler = new Handler();		 
		 upManager = new UpdatesManager(this);
		 
		 // catch upon application (Engel or other) installed or replaced or removed
		 updateReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Package broadcasts carry the package name as the scheme-specific part of a
				// "package:" URI.
				Log.i("MPB", "Packet modified = " + intent.getData().getSchemeSpecificPart());
				// the pending upgrade's package changed and it was an install (version "0" means removal)
				if(upManager != null && upManager.mUpgrade != null
						&& intent.getData().getSchemeSpecificPart().equalsIgnoreCase(upManager.mUpgrade.getPackageName())
						&& !upManager.mUpgrade.getVersion().equals("0")){
					//app isntalled, notify user
					//delete .apk from application storage
					mBuilder =
					        new NotificationCompat.Builder(context)
					        .setAutoCancel(true)
					        .setSmallIcon(R.drawable.ic_launcher)
					        .setContentTitle(context.getString(R.string.txt_notification_installed_title))
					        .setContentText(upManager.mUpgrade.getApk() + " " + context.getString(R.string.txt_notification_installed_message));
					
					// The installed upgrade was already taken off the queue after its download, so
					// an empty queue means this was the last one and only that notice plays a
					// sound.
					if(upManager.upgrades.isEmpty()){
					    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
					notificationManager.notify(mNotificationId, mBuilder.build());
					mNotificationId++;
					deleteFile(upManager.mUpgrade.getApk());
					// Clearing the pending upgrade first keeps a later broadcast for the same
					// package from notifying again; startUpdateTask then handles the next queued
					// upgrade or schedules the next check.
					upManager.mUpgrade=null;
					startUpdateTask();
				}else if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
					//clean remaining apk files
					FileUtils.deleteAllApk(getFilesDir().getAbsolutePath());
				}
			}
		 };
		 // set actions to watch
		 IntentFilter intentFilter = new IntentFilter(); 
		 intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		 intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED); 
		 intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED); 
		 // Package broadcasts carry "package:" data, so without this scheme the filter would match
		 // none of them.
		 intentFilter.addDataScheme("package");
		 registerReceiver(updateReceiver, intentFilter);
		 
		 // start update checks
		 startUpdates();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.i("MPB", "Service startCommand");
		//checkout for enegl installer on the device, if not present, do not start
		int res = START_STICKY;
		if(!hasEngelInstaller()){
			stopSelf();
	        res = START_NOT_STICKY;
		}
		return res;
	}
	
	private void startUpdateTask() {
		//this function starts the updates routine.
		Log.i("MPB", "Starting update");
		// if there are pending updates. either install or remove packages
		if(!upManager.upgrades.isEmpty()){
			// Version "0" marks a package for removal; anything else is downloaded and installed.
			// Only the head of the queue is handled here; the next one follows after the package
			// broadcast.
			if(!upManager.upgrades.get(0).getVersion().equals("0"))
				upManager.updateAPP(upManager.upgrades.get(0));
			else
				upManager.deleteSingleAPK(upManager.upgrades.get(0));
		}
		// if no more updates... re-check after a set time.
		else{
			Log.i("MPB", "No more updates, post delay task "+UPDATE_TIME_LONG+"ms");
			// Removing before posting keeps at most one delayed check pending.
			updatesHandler.removeCallbacks(updateChecker);
			updatesHandler.postDelayed(updateChecker, UPDATE_TIME_LONG);
		}
	}
	
	//handler for update check.
		Runnable updateChecker = new Runnable(){
			@Override
			public void run() {
				// Drops any queued copy so the timer and a DO_UPDATE message don't start two check
				// chains.
				updatesHandler.removeCallbacks(updateChecker);
		    	try {
					if(upManager == null)
						upManager = new UpdatesManager(EngelUpdateService.this);
			    	if(canGetUpdates())
			    		upManager.getUpgrades("upgrades");
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("MPB", "Error getting upgrades... "+e.getMessage());
				}
		    	// Each check starts notification numbering afresh and clears earlier notices.
		    	mNotificationId = 1;
		    	notificationManager.cancelAll();
		    	startUpdateTask();
		    	Log.i("MPB", "update task done");
			}
		};
		//check for conenctivity type, updates only over a connected wifi
		private boolean canGetUpdates(){
			// Only a connected Wi-Fi network returns true; a connected mobile network also leaves
			// it false, so no check runs off Wi-Fi.
			boolean can = false;
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if(wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
				can=true;
			}else if(mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
				can=false;
			}
			return can;
		}
	
	private void startUpdates(){
    	updatesHandler.post(updateChecker);
    }
	
	// handling messages from bound clients
	class IncomingHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case DO_UPDATE:
    				if(updatesHandler != null){
    					updatesHandler.post(updateChecker);
    				}
    				break;
    			default:
    				break;
    		}
    	}
    	 
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		// Stop the timer and unregister the receiver so neither outlives the service.
		updatesHandler.removeCallbacks(updateChecker);
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
	
}
