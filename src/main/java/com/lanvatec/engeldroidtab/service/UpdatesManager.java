/*
 * Builds the list of pending upgrades and carries out one entry at a time. getUpgrades asks the
 * server for an XML list, using the app's version, language and SDK level in the URL, and keeps
 * only the items whose installed version differs from the server's in upgrades. The service then
 * passes the head of that list to updateAPP or deleteSingleAPK. updateAPP downloads the APK in an
 * AsyncTask with a progress notification and then opens an installer. deleteSingleAPK opens the
 * system uninstall prompt. mUpgrade records the entry in progress so the service's package
 * receiver can match it, and last_checked_version is persisted through Preference.
 */
package com.lanvatec.engeldroidtab.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvatec.engeldroidtab.R;
import com.lanvatec.utils.Preference;
import com.lanvatec.utils.Upgrade;
import com.lanvatec.utils.XMLfunctions;
import com.lanvatec.utils.XmlAsync;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatesManager {
	
	/*
	 * Retrieves the list of upgrades from the API, downloads the upgrade APKs
	 * and hands them to the installer, or asks to uninstall packages marked for removal.
	 * */
	
	private Context context;
	/**
	 * Set true in onPreExecute and set false only after a successful download; a failed download
	 * leaves it true.
	 */
	public boolean isUpdating = false;
	/**
	 * getUpgrades replaces this list. A successful download removes its head, and deleteSingleAPK
	 * removes the item it handles.
	 */
	public List<Upgrade> upgrades;
	// Intent types & labels
	private static final String androidInstaller = "application/vnd.android.package-archive";
	public static final int INSTALL_APP = 1;
	public static final int ERROR_INSTALLING_APP = 2;
	/**
	 * Tried first when opening the downloaded APK; androidInstaller is the fallback if no activity
	 * accepts this type.
	 */
	private static final String engelInstaller = "application/vnd.engel.package-archive";
	/**
	 * Reloaded from the "last_version" preference (default "0.0") at the start of every
	 * getUpgrades, and saved by CheckVersion.
	 */
	private String last_checked_version = "0.0";
	NotificationManager notificationManager;
	NotificationCompat.Builder mBuilder;
	/**
	 * Never changed here, so every download reuses the same progress notification slot.
	 */
	int mId= 1;
	public String language;
	public String apk_version;
	public int sdk_version;
	/**
	 * The entry currently being installed or removed. The service's receiver compares it with the
	 * changed package and sets it back to null.
	 */
	public Upgrade mUpgrade;
	
	
	// Update Constructor
	public UpdatesManager(Context context){
		this.context = context;
		this.upgrades = new ArrayList<Upgrade>();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
			// Falls back to "0" when the app's own package info can't be read; the value becomes
			// part of the API URL.
			this.apk_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			this.apk_version = "0";
		}
        this.language = Locale.getDefault().getLanguage();
        // Only es, fr, it and en are sent to the API; any other locale language, such as "de", is
        // sent as "en".
        if(   !this.language.equalsIgnoreCase("es") 
        	&& !this.language.equalsIgnoreCase("fr") 
        	&& !this.language.equalsIgnoreCase("it") 
        	&& !this.language.equalsIgnoreCase("en")){
        	this.language = "en";
        }			
        // get SDK Version for update API
        this.sdk_version = Build.VERSION.SDK_INT;
	}
	
	public void updateAPP(Upgrade file){
		// Set before execute so onPreExecute can put this upgrade's APK name into the notification
		// text.
		mUpgrade = file;
		UpdateApp up = new UpdateApp();
		up.execute(file.getApk());
	}
	
	// ASYNC class to download update APK's
	public class UpdateApp extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... files) {
			String name=null;
			try{
				name = files[0];
            	String local_file = files[0];
            	String local_host = context.getString(R.string.engelds_host)+context.getString(R.string.engelds_apk);
	            URL url = new URL(local_host + local_file);
	            URLConnection conection = url.openConnection();
                conection.connect();
                // getlength of file input stream
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream());
	            // The saved file is passed to another app's installer by a file URI, so it is
	            // created world-readable.
	            OutputStream output = context.openFileOutput(local_file, Context.MODE_WORLD_READABLE);
	            try {
		            byte data[] = new byte[8192];
		            int total = 0;
		            // Progress is reported in 5% steps. For a 1,000,000-byte file, 5 is published
		            // once total reaches 50,000, and the next threshold is 100,000. Only one step
		            // is published per read, even if a read crosses several thresholds.
		            double percent = 0.05;
		            int count;
	                while ((count = input.read(data)) != -1) {
	                    total += count;
	                    // publishing the progress (unknown lengths publish none)....
	                    if(lenghtOfFile > 0 && total >= (lenghtOfFile*percent)){
	                    	publishProgress((int)(percent*100));
	                    	percent+=0.05;
	                    }
	                    // writing data to file
	                    output.write(data, 0, count);
	                }
	            } finally {
	                output.close();
	                input.close();
	            }
	        } catch (Exception e) {
	        	Log.e("MPB", "Error downloading "+files[0]+"... "+e.getMessage());
	        	name = null;
	        }
			return name;
		}
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Uses the builder created in onPreExecute, which always runs before any progress
			// update.
			mBuilder.setProgress(100, progress[0], false);
			notificationManager.notify(mId, mBuilder.build());
        }
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress notification is removed whether the download succeeded or failed.
			notificationManager.cancel(mId);
			if(result != null && !result.isEmpty()){
				// Assumes the downloaded file is upgrades.get(0), which holds when the service
				// starts the download from the head of the list.
				if(!upgrades.isEmpty()){upgrades.remove(0);}
				//call intentfor installing apk here
				Log.i("MPB", "Post");
				isUpdating  = false;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(context != null){
					File temp = context.getFileStreamPath(result);
					if(temp != null){
						Uri uri = Uri.fromFile(temp);
						intent.setDataAndType(uri, engelInstaller);
						// If no activity handles the engelInstaller type, startActivity throws,
						// and the same file URI is retried with the standard package-archive type.
						try{
							context.startActivity(intent);
						} catch (Exception e) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(uri, androidInstaller);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					}
				}
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("MPB", "Pre");
			//Build notification
			mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setContentTitle(context.getString(R.string.txt_notification_title))
			        .setContentText(context.getString(R.string.txt_notification_message)+" "+mUpgrade.getApk())
			        .setProgress(100, 0, false);		
			notificationManager.notify(mId, mBuilder.build());
			isUpdating = true;
		}		
    }
	
	/**
	 * Returns the first upgrade whose package name matches, ignoring case, or null when none
	 * matches.
	 */
	public Upgrade getUpdateByName(String packname){
		Upgrade up = null;
		for (Iterator<Upgrade> iterator = upgrades.iterator(); iterator.hasNext();) {
			Upgrade u = iterator.next();
			if(u.getPackageName().equalsIgnoreCase(packname)){
				up = u;
				break;
			}
		}
		return up;
	}
	
	/**
	 * Starts an XmlAsync task and blocks on get() until it finishes. Any interruption or failure
	 * is logged and gives null.
	 */
	protected String getXML(String url) {
		class GetXmlTask implements Runnable { 
			String url = null;
			XmlAsync xa;
			
			GetXmlTask( String u ) {
				this.url = u;
				xa = new XmlAsync();
			} public void run() { 
				xa.execute(url);
			}
		}
		
		GetXmlTask gxt = new GetXmlTask(url);
		gxt.run();
		
		String xml = null;
		try {
			xml = gxt.xa.get();
		} catch (InterruptedException e) {
			Log.d("ENGEL", "getXML InterruptedException: " + e.getMessage() );
		} catch (ExecutionException e) {
			Log.d("ENGEL", "getXML ExecutionException: " + e.getMessage() );
		} catch (Exception e) {
			Log.d("ENGEL", "getXML Exception: " + e.getMessage() );
		}
		
		return xml;
	}
	//Gets the list of pending upgrades from the server
	public void getUpgrades(String command) throws PackageManager.NameNotFoundException {
		// Loads the persisted version first, so CheckVersion compares against the value saved on
		// the previous run.
		get_prefs();
		upgrades = new ArrayList<Upgrade>();
		String xml = null;
		
		// The URL has the form host + API path + command/apk_version/language/sdk_version, for
		// example ".../upgrades/1.2/en/19".
		String url = context.getString(R.string.engelds_host) 
						+ context.getString(R.string.engelds_api)
						+command+"/"+apk_version+"/"+language+"/"+sdk_version;
		xml = getXML(url);
		
        //parsing the xml 
        if(xml != null){
        	Document doc = XMLfunctions.XMLfromString(xml);
        	NodeList nodes = doc.getElementsByTagName("item");	 
        	for (int i = 0; i < nodes.getLength(); i++) {
        		Upgrade upgrade = new Upgrade();
        		Element e = (Element) nodes.item(i);
        		NodeList childNodes = e.getChildNodes();
        		// Child tags are matched by name, ignoring case. Unknown tags are skipped, and a
        		// repeated tag overwrites the earlier value.
        		for(int c=0;c<childNodes.getLength();c++){
        			Node node = childNodes.item(c);
        			if(node.getNodeName().equalsIgnoreCase("id"))
        				upgrade.setId(node.getTextContent());
        			if(node.getNodeName().equalsIgnoreCase("package_name"))
        				upgrade.setPackageName(node.getTextContent());
        			if(node.getNodeName().equalsIgnoreCase("version"))
        				upgrade.setVersion(node.getTextContent());
        			if(node.getNodeName().equalsIgnoreCase("apk"))
        				upgrade.setApk(node.getTextContent());
        		}
        		// version_ok true means the item needs no action and is dropped.
        		boolean version_ok = false;
        		try{
        			String localVersion = context.getPackageManager().getPackageInfo(upgrade.getPackageName(), 0).versionName;
        			version_ok = CheckVersion(upgrade, localVersion);	
        		}catch(PackageManager.NameNotFoundException e1){
        			// For a package that isn't installed, an item with any version other than "0"
        			// stays false and is kept as a fresh install.
        			if(upgrade.getVersion().contentEquals("0")){
        				//removal requested for a package that is not installed, nothing to do
        				version_ok = true;
        			}
        		}
    			//add upgrades
        		if(!version_ok)
    				upgrades.add(upgrade);
        	}
        }
	}
	
	/**
	 * Returns true when nothing needs doing. For this app's own package, if the server version
	 * equals the last checked version and the installed version matches it, it returns true at
	 * once; otherwise the server version is saved. After that, a non-empty server version that
	 * differs from the installed one, ignoring case, gives false. For example, installed "1.2" and
	 * server "1.3" give false, so the item is queued. A removal item with version "0" for an
	 * installed "1.0" package also gives false and is queued.
	 */
	public boolean CheckVersion(Upgrade upgrade, String verNumber){
		boolean newv = false;
		String officver = upgrade.getVersion();
		if(upgrade.getPackageName().equals("com.lanvatec.engeldroidtab")){
			if(last_checked_version.equalsIgnoreCase(officver)){
				if(verNumber.equals(last_checked_version))
					return true;
			}
			last_checked_version = officver;
			save_prefs();
		}
		// An empty server version is never treated as an update.
		if(!officver.equals("")){
			// there is an update
			if(!officver.equalsIgnoreCase(verNumber)){
				newv = true;
			}else{
				//there is no update, installed version is the same as online verison
				newv =  false;
			}
		}
		if(newv)
			return false;
		else
			return true;
	}
	
	private void get_prefs(){
    	last_checked_version = Preference.readString(context, "last_version", "0.0");
    }
    private void save_prefs(){
    	Preference.writeString(context, "last_version", last_checked_version);
    }
	
	public boolean deleteSingleAPK(Upgrade ug) {
		// Records the entry being removed and takes it off the list before the prompt is shown.
		// The return value is always true.
		mUpgrade = ug;
		upgrades.remove(ug);
		String packageName = ug.getPackageName();
	    PackageManager mPm = context.getPackageManager();
	    try {
	        mPm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    
	    // ACTION_DELETE needs a "package:" URI that names the package to uninstall.
	    Uri packageURI = Uri.parse("package:"+ug.getPackageName());
	    
	    // prompt the user to uninstall
	    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);  
	    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
	    if(uninstallIntent != null)
	    	context.startActivity(uninstallIntent);
	    
	    return true;
	}
}
