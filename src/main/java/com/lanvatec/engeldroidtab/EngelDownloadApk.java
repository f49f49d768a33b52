/*
 * Downloads an app package in two stages on a background thread. First it fetches an XML
 * descriptor from the API for the given name and extracts the package file name from it. Then it
 * streams that file into the app's files directory, reporting progress and the outcome through
 * ApkInterface on the main thread. downloadApkAndInstall stores the context and callback on the
 * instance, so a later call replaces them for tasks still running. Each task stays in tasks from
 * its start until onPostExecute removes it.
 */
package com.lanvatec.engeldroidtab;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvatec.utils.BuildViewReader;
import com.lanvatec.utils.EngelApi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class EngelDownloadApk {
	private Context context;
	private ApkInterface mCallback;
	ArrayList<DownloadApk> tasks = new ArrayList<DownloadApk>();
	private String fileDir;
	/**
	 * Built once when the class loads, from the HOST and API constants.
	 */
	private final static String apiPath = EngelApi.HOST.toString()+EngelApi.API.toString();
	
	/**
	 * currentpos and current both receive the id passed to downloadApkAndInstall, so the caller
	 * can tell parallel downloads apart.
	 */
	public interface ApkInterface{
		public void onDownloadComplete(int currentpos, String fileName);
		public void onDownloadFail(int currentpos, String fileName);
		public void onProgressUpdate(int percentage, int current);
	}
	
	public EngelDownloadApk(String fileDir) {
	    this.fileDir = fileDir;	
	}
	
	public void downloadApkAndInstall(Context c, String name, int id, ApkInterface callback){
		this.mCallback = callback;
		this.context = c;
		Log.d("MPB", name);
		DownloadApk dApk = new DownloadApk(name, id);
		// The thread-pool executor lets several downloads run at once instead of queueing on
		// AsyncTask's serial default.
		dApk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		tasks.add(dApk);
	}
	
	
	
	private class DownloadApk extends AsyncTask<Void, Integer, Boolean> {		
		/**
		 * Starts as the requested name and is replaced by the resolved file name once the
		 * descriptor parses, so failures after that point report the resolved name.
		 */
		String fileApk;
		int id;
		
		public DownloadApk(String name, int id) {
			fileApk = name;
			this.id = id;
		}
		
		public void downloadApk(String path, String file_name) throws IOException{
	        URL url = new URL(path);
	        URLConnection connection = url.openConnection();
	        connection.connect();
	        // this will be useful so that you can show a typical 0-100% progress bar
	        int lenghtOfFile = connection.getContentLength();

	        // download the file
	        InputStream input = new BufferedInputStream(url.openStream());
			// Creates or truncates file_name in the app's private files directory.
			OutputStream output = context.openFileOutput(file_name, Context.MODE_WORLD_READABLE);

	        try {
		        byte data[] = new byte[8192];
		        int total = 0;
		        int count;
		        // Progress is published in 5% steps, at most one step per chunk read. For a
		        // 1000-byte file, a first read of 120 bytes passes the 50-byte threshold,
		        // publishes 5 and moves the next threshold to 100 bytes.
		        double progress = 0.05;
		        while ((count = input.read(data)) != -1) {
		            total += count;
		            // publishing the progress (unknown lengths publish none)....
		            if(lenghtOfFile > 0 && total>=lenghtOfFile*progress){
			        	publishProgress((int)(100*progress));
			        	progress+=0.05;
			        }
		            
		            // writing data to file
		            output.write(data, 0, count);
		            
		        }
	        } finally {
		        // Both streams are closed even when a read or write throws; the exception still
		        // reaches doInBackground.
		        output.close();
		        // closing streams
		        input.close();
	        }
		}
		
		/**
		 * Returns an open buffered stream without closing it; the caller consumes it.
		 */
		public InputStream downloadFile(String url) throws IOException{
			URL mUrl = new URL(url);
			URLConnection conexion = mUrl.openConnection();
			 
	        conexion.connect();
	        InputStream input = new BufferedInputStream(mUrl.openStream());
	        
	        return input;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			
			if(result){
				mCallback.onDownloadComplete(id, fileApk);
			}else{
				mCallback.onDownloadFail(id, fileApk);
			}
			
			// Drops the finished task so tasks holds only running downloads.
			tasks.remove(this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the percentage published from downloadApk.
			mCallback.onProgressUpdate(values[0], id);
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			try {
				// The descriptor URL is the API path, the DOWNAPK segment, the requested name and
				// a fixed suffix.
				String path = apiPath+EngelApi.DOWNAPK.toString()+"/"+fileApk+"/es/16";
				InputStream xmlDown = downloadFile(path);
				String apk = BuildViewReader.getNameFromXml(xmlDown);
				// A descriptor with no name yields false, so onDownloadFail fires without any
				// package download.
				if(apk ==null){
					return false;
				}else{
					fileApk = apk;
					// The package itself comes from HOST plus APK rather than the API path, and is
					// saved under its server file name.
					path = EngelApi.HOST.toString()+EngelApi.APK.toString()+"/"+apk;
					downloadApk(path, apk);
				}
			}catch(IOException e){
				e.printStackTrace();
				return false;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return false;
			} catch (SAXException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		
	}      

}
