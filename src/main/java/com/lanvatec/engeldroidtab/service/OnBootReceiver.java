package com.lanvatec.engeldroidtab.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the update service on the received broadcast; onStartCommand decides whether the service
 * keeps running.
 */
public class OnBootReceiver extends BroadcastReceiver {
	// starts Engel service
	
	Context context;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		this.context = context;
		Intent engelService = new Intent(this.context, EngelUpdateService.class);
		this.context.startService(engelService);
    }
	
	//Starts the service with the last received context.
	Runnable startService = new Runnable(){
		@Override
		public void run() {
			//starts the service
			Intent engelService = new Intent(context, EngelUpdateService.class);
			context.startService(engelService);
		}
	};
}
