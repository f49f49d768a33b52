/*
 * Downloads the offline menu XML, checks whether it changed and refreshes the stored ad details,
 * reporting each stage to a DownloaderInterface. When offline, startDownload fails at once through
 * the callback; otherwise it runs a DownloadTask on AsyncTask's thread pool. In the background,
 * the task saves the menu under fileDir, fetches the ad record for the device's Wi-Fi MAC address
 * and compares a SHA-1 of the menu file with the stored hash. The task's callbacks come in order:
 * onDownloadStarted, onAdChanged when the ad version differs, then onDownloadComplete or
 * onDownloadFail.
 */
package com.lanvatec.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EngelDownloader {

	private static final String menuPath = "/offlinemenu.xml";
	private static final String imagePath = "/icons/";
	Context context;
	/**
	 * Latest task, kept so forceStopDownload can cancel it.
	 */
	private DownloadTask dTask;
	DownloaderInterface mCallback;
	String fileDir;
	String apiPath;
	
	/**
	 * DownloadTask calls these on the UI thread. The exception is onDownloadFail from an offline
	 * startDownload, which runs on the caller's thread.
	 */
	public interface DownloaderInterface{
		public void onDownloadStarted();
		public void onProgressUpdate();
		public void onDownloadComplete();
		public void onAdChanged();
		public void onDownloadFail();
	}
	
	public EngelDownloader(Context c, DownloaderInterface act, String fileDir, String apiPath){
		context = c;
		mCallback = act;
		this.fileDir = fileDir;
		this.apiPath = apiPath;
	}

	 /**
	  * Copies the resource at url to filePath in 8 KB chunks, replacing any existing file, and
	  * returns the file. Any exception is printed and yields null, and a file partly written
	  * before the failure can remain on disk.
	  */
	 public File downloadFile(String url, String filePath){
         try {
                 URL mUrl = new URL(url);
                 URLConnection conexion = mUrl.openConnection();
                 // 1000*60 milliseconds is 60 seconds.
                 conexion.setConnectTimeout(1000*60);
                 conexion.connect();

                 // input stream to read file
                 InputStream input = new BufferedInputStream(mUrl.openStream());

                 // Output stream to write file
                 File file = new File(filePath);
                 OutputStream out =  new FileOutputStream(file);
             
                 try {
                         byte data[] = new byte[1024 * 8];

                         int count;

                         while ((count = input.read(data)) != -1 ){
                                 // writing data to file
                                 out.write(data, 0, count);
                         }

                         // flushing output
                         out.flush();  
                 } finally {
                         // closing streams
                         out.close();
                         input.close();
                 }

                 return file;

            } 
            catch (Exception e) {
                    e.printStackTrace();
                    return null;
            }
     }
	 
	/**
	 * cancel(true) interrupts the background thread. A cancelled AsyncTask skips onPostExecute, so
	 * neither onDownloadComplete nor onDownloadFail is called.
	 */
	public void forceStopDownload() {
		Log.v("MPB", "Force stop?");
		if(dTask != null && !dTask.getStatus().equals(AsyncTask.Status.FINISHED)){
	        Log.v("MPB", "Forceing");
	        dTask.cancel(true);
		}
	}
	/**
	 * path is the menu URL, which doInBackground receives as url[0].
	 */
	public void startDownload(String path){
		if(!ConnectivityState.getInstance(context).isOnline(context))
			mCallback.onDownloadFail();
		else{
			dTask = new DownloadTask();
	        dTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		}
	}
	/**
	 * The Boolean result is true only when a menu file was saved and its hash differs from the
	 * stored one.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Boolean>{
		/**
		 * Opens the link and parses the response as ad XML; only the first item element is read.
		 */
		private EngelAd getAdInfo(String link) throws Exception
		{
		      URL url = new URL(link);
		      URLConnection ucon = url.openConnection();
		      InputStream is = ucon.getInputStream();
		      return BuildViewReader.getAdInfoFromXml(is);
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			mCallback.onDownloadStarted();
		}
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if(result)
				mCallback.onDownloadComplete();
			else
				mCallback.onDownloadFail();
		}
		/**
		 * Progress here only signals that new ad details were stored; the published version value
		 * is not used.
		 */
		@Override
		protected void onProgressUpdate(Integer... values){
			super.onProgressUpdate(values);
			mCallback.onAdChanged();
		}
		@Override
		protected Boolean doInBackground(String... url) 
		{
			boolean isDown = false;
    		try{
    			// The menu is saved first, but its result is checked only after the ad step.
    			File result = downloadFile(url[0], fileDir+menuPath);
    			// a failed ad request does not skip the menu check below
    			try{
    				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    				WifiInfo wifiInf = wifiMan.getConnectionInfo();
    			
    				// The ad request path is HOST + API + "/mac/null/" + the MAC address that
    				// WifiManager reports.
    				String adPath = EngelApi.HOST.toString() + EngelApi.API.toString() + "/mac/null/"+wifiInf.getMacAddress();
    				EngelAd ad = getAdInfo(adPath);
    				// Preferences are rewritten only when the server's ad version differs from the
    				// stored one (default 0), so an unchanged version causes no onAdChanged.
    				if(ad.getVersion() != Preference.readInteger(
    						context,"ad_version", 0)){
    				
    					Preference.writeInteger(context,"ad_version",ad.getVersion());
    					Preference.writeString(context,"ad_title",ad.getName());
    					Preference.writeString(context,"ad_icon",ad.getIcon());
    					Preference.writeString(context,"ad_url",ad.getLaunch());
    					Log.v("MPB", apiPath+"/"+ad.getIcon());
    					publishProgress(ad.getVersion());
    				}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			if(result == null){
    				isDown = false;
    			}else{
    				String checksum = getCheckSum(result);
    				// An unchanged menu also returns false, so onDownloadFail fires when the
    				// server's menu matches the last one, and the hash is stored only on a change.
    				// The default "0" can never equal a 40-character hex digest, so the first
    				// download always counts as changed.
    				if(checksum.equals(Preference.readString(context, "menu_hash", "0"))){
    					isDown = false;
    				}else{
    					
    					Preference.writeString(context, "menu_hash", checksum);
    					
    					isDown = true;
    				}
    			}
    			
    		}catch(Exception e){
    			e.printStackTrace();
    			isDown = false;
    		}
			return isDown;
    	
	    }
	    
		
		
	}
	/**
	 * Feeds the file to SHA-1 in 1 KB blocks and returns the digest as lowercase hex, two
	 * characters per byte.
	 */
	private String getCheckSum(File f) throws NoSuchAlgorithmException, IOException{
		MessageDigest md = MessageDigest.getInstance("SHA1");
	    FileInputStream fis = new FileInputStream(f);
	    byte[] dataBytes = new byte[1024];
	     
	    int nread = 0; 
	 
	    while ((nread = fis.read(dataBytes)) != -1) {
	      md.update(dataBytes, 0, nread);
	    }
	    fis.close();
	    byte[] mdbytes = md.digest();
	 
	    //convert the byte to hex format
	    StringBuffer sb = new StringBuffer("");
	    for (int i = 0; i < mdbytes.length; i++) {
	    	// Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
	    	// 0x0a gives 10 + 256 = 266, written "10a", which becomes "0a".
	    	sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
	    }
	 
	    return sb.toString();
	}

}
