/*
 * Runs the main launcher screen, which has three panels. A menu fragment sits in the above view, a
 * preference fragment sits behind on the left, and a right-hand secondary panel holds one tagged
 * AppFragment per opened folder. On create it copies an offline menu file if one is missing,
 * starts or stops the update service depending on whether the installer package exists, and asks
 * EngelDownloader for a fresh menu keyed by app version, language and SDK level. The downloader
 * calls back into this activity, which then rebuilds the MenuFragment. Clicks arriving through the
 * three menu interfaces either open a URL, show or create a folder's AppFragment, or launch a
 * package. When the launch fails, they fall back to downloading the APK through EngelDownloadApk
 * and handing it to the platform installer.
 */
package com.lanvatec.engeldroidtab;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvatec.engeldroidtab.service.EngelUpdateService;
import com.lanvatec.utils.AnalyticsExceptionParser;
import com.lanvatec.utils.ConnectivityState;
import com.lanvatec.utils.EngelApi;
import com.lanvatec.utils.EngelCommonDB;
import com.lanvatec.utils.EngelDownloader;
import com.lanvatec.utils.FileUtils;
import com.lanvatec.utils.Preference;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Tracker;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.CanvasTransformer;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class EngelTabMain2 extends SlidingFragmentActivity implements
		MenuFragment.MenuInterface, SlidingMenu.OnCloseListener, SlidingMenu.OnOpenedListener,
		EngelDownloader.DownloaderInterface,
		AppFragment.AppMenuInterface, MenuSmallFragment.MenuSmallInterface {
	public final static int REQUEST_INSTALL = 1;
	/**
	 * MIME type set on the ACTION_VIEW intent for a downloaded APK, so that the platform's package
	 * installer opens the file.
	 */
	private final static String androidInstaller = "application/vnd.android.package-archive";
	private final static String engelInstaller = "application/vnd.engel.package-archive";
	/**
	 * Package probed by hasEngelInstaller. Its presence decides whether the update service is
	 * started or stopped and which label the launch event carries.
	 */
	private static final String ENGEL_INSTALLER = "com.android.engelinstaller";
	private ProgressDialog pro_dialog;
	private String apk_version;
	private int sdk_version;
	private String language;
	private EngelCommonDB db;
	/**
	 * menuFragment is replaced with a new instance each time a menu download completes.
	 * appFragment tracks the folder fragment most recently shown or added in the content frame,
	 * and the click handlers cast it to AppFragment.
	 */
	Fragment menuFragment, menuSmallFragment, appFragment;
	PreferenceFragment prefFragment;
	EngelView itemToInstall;
	EngelDownloader bgDownload;
	EngelDownloadApk apkManager;
	/**
	 * Assigned in onCreate before screenSize() runs, because screenSize() sets the behind offset
	 * on it.
	 */
	SlidingMenu mSmenu;
	public static Object SPLASH_LOCK = new Object();
	private long downMenuTime = 0;
	private Tracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts analytics tracking for the activity; onDestroy calls the matching activityStop.
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		
		// When the default uncaught-exception handler is the analytics ExceptionReporter, crash
		// descriptions are built by AnalyticsExceptionParser instead.
		Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (myHandler instanceof ExceptionReporter) {
		     ExceptionReporter exHandler = (ExceptionReporter) myHandler;
		     exHandler.setExceptionParser(new AnalyticsExceptionParser());
		}
		
		// Runs before any fragment is attached, so the copied menu file is already on disk when
		// they start.
		loadFilesAndCreate();
		
		// Keeps the service in step with the installer. It is started when the installer exists
		// and the service is not running, and stopped when the service runs without the installer.
		// The other two combinations leave it alone.
		boolean running = isEngelMoteServiceRunning();
		if (!running && hasEngelInstaller()) {
			Intent service = new Intent(this, EngelUpdateService.class);
			startService(service);
		}
		else if (running && !hasEngelInstaller()) {
			Intent service = new Intent(this, EngelUpdateService.class);
			stopService(service);
		}
		
		try {
			// The version name becomes part of the menu download URL; "0" is sent if the package
			// lookup fails.
			apk_version = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			apk_version = "0";
		}
		
		// Only four language codes are passed to the server; any other code, for example "de", is
		// replaced by "en".
		language =  Locale.getDefault().getLanguage();
		if (!language.equalsIgnoreCase("es") && !language.equalsIgnoreCase("fr") && 
		!language.equalsIgnoreCase("it") && !language.equalsIgnoreCase("en"))
			language = "en";
		
		sdk_version = Build.VERSION.SDK_INT;
		
		if (menuFragment == null) {
			menuFragment = new MenuFragment();
		}
		menuSmallFragment = new MenuSmallFragment();
		prefFragment = new EngelPreferenceFragment();
		db = new EngelCommonDB(this);
		// set the Above View
		setContentView(R.layout.menu_frame);
		// Each commit replaces whatever already occupies the frame. The main menu goes in the
		// above view and the preferences in the behind view.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.ly_menu_frame, menuFragment)
				.commit();

		// set the Behind View
		setBehindContentView(R.layout.view_preference);
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.ly_preference_frame, prefFragment)
				.commit();

		// customize the SlidingMenu
		CanvasTransformer mTrans = new CanvasTransformer()
		{
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen)
			{
				// Scales the behind view horizontally by the open fraction, pivoting at (1, 0). At
				// percentOpen 0.5 the preferences draw at half width, growing to full width when
				// fully open.
				canvas.scale(percentOpen, 1, 1, 0);
			}		
		};
		
		mSmenu = getSlidingMenu();
		mSmenu.setSecondaryMenu(R.layout.above_frame);
		// LEFT_RIGHT pairs the left behind view (preferences) with the right secondary menu, which
		// hosts folder content.
		mSmenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSmenu.setBackgroundColor(Color.DKGRAY);
		mSmenu.setShadowWidthRes(R.dimen.shadow_width);
		mSmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSmenu.setFadeDegree(0.85f);
		mSmenu.setBehindCanvasTransformer(mTrans);
		mSmenu.setTouchModeAbove(2);
		mSmenu.setTouchModeBehind(0);
		mSmenu.setOnCloseListener(this);
		mSmenu.setOnOpenedListener(this);
		setSlidingActionBarEnabled(false);
		// Downloads are saved into the app's files directory, and images are resolved against HOST
		// plus IMG. Results come back through the DownloaderInterface callbacks below.
		bgDownload = new EngelDownloader(this, this, getFilesDir().getAbsolutePath(), EngelApi.HOST.toString() + EngelApi.IMG.toString());
		downMenuTime = System.currentTimeMillis();
		// Path is HOST, API and DOWNMENU followed by "/version/language/sdk", for example
		// ".../2.1/es/15".
		bgDownload.startDownload(EngelApi.HOST.toString() + EngelApi.API.toString() + 
				EngelApi.DOWNMENU.toString() + "/" + apk_version + "/" + language + "/" + sdk_version);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// screenSize() also sets a behind offset from resources, but the call to setBehindOffset
		// below overrides it. On a 1280 px wide display the offset becomes 320 px.
		int result = screenSize();
		// The value is read before the increment, so the event reports how many launches came
		// before this one; the first launch reports 0.
		int counter = Preference.readInteger(getApplicationContext(), "start_app_counter", 0);
		Preference.writeInteger(getApplicationContext(), "start_app_counter", counter + 1);
		mSmenu.setBehindOffset((int) (size.x * 0.25));
		if (hasEngelInstaller()) {
			tracker.sendEvent("isFromEngel", "si", String.valueOf(result), (long) counter);
		}
		else {
			tracker.sendEvent("isFromEngel", "no", String.valueOf(result), (long) counter);
		}
	}
	
	
	 /**
	   * Check if Engel installer is an aplication installed in the system
	   * @return boolean if Engel installer is installed
	   */
	private boolean hasEngelInstaller() {
		PackageManager localPackageManager = getPackageManager();
		boolean app_installed = false; 

		try {
			// A NameNotFoundException leaves app_installed false, so a missing package yields
			// false rather than an error.
			localPackageManager.getPackageInfo(ENGEL_INSTALLER, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			// not installed
		}

		return app_installed;
	}
	
	/**
	 * "Yes" and "Never" both set user_has_vote, which stops onBackPressed from offering the dialog
	 * again; "Not now" leaves the flag unset. "Not now" and "Never" finish the activity, while
	 * "Yes" opens the store and keeps it.
	 */
	private void showVotePlayStore() {
		new AlertDialog.Builder(EngelTabMain2.this)
        .setMessage(R.string.txt_dialog_vote)
        .setTitle(getString(R.string.txt_dialog_vote_title))
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() { 
        	@Override
            public void onClick(DialogInterface dialog, int id) {
        		tracker.sendEvent("votación", "si", "", 0L);
        		Preference.writeBoolean(getApplicationContext(), "user_has_vote", true);
                // The market: scheme is tried first; if no activity handles it, the store's web
                // page is opened instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanvatec.engeldroidtab")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lanvatec.engeldroidtab")));
                }
        	}
        })
        .setNeutralButton(R.string.txt_no, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int id) {
        		tracker.sendEvent("votación", "ahora_no", "", 0L);
        		dialog.dismiss();
        		finish();
        	}
        })
        .setNegativeButton(R.string.txt_never, new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				tracker.sendEvent("votación", "nunca", "", 0L);
				Preference.writeBoolean(getApplicationContext(), "user_has_vote", true);
				dialog.dismiss();
				finish();
			}
		})
        .create().show();
	}
	
	public void onSocialClick(View v) {
		// Each case first tries the app's own URI scheme and falls back to the web URL if starting
		// that activity throws. Views with other ids do nothing.
		switch (v.getId()) {
		case R.id.img_follow_fb:
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
				startActivity(intent);
                
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampleapp")));
            }
			break;
		case R.id.img_follow_twitter:
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleapp"));
				startActivity(intent);
                
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/exampleapp")));
            }
			break;
		}
	}
/**
  * convert screen sizes to the ones that are used in Android
  * @return int, Android screen size representation
  */
 private int screenSize(){
      // Maps the layout size class to 2 for large, 1 for normal, 0 for small or xlarge, and 3 for
      // anything else. The initial 2 survives only in the large branch. Each branch also picks the
      // behind-offset resource for that class.
      int return_value = 2;
      int conf=getResources().getConfiguration().screenLayout;
      if ((conf & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE) {
    	  mSmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
      }
      else if ((conf & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_NORMAL) {
          mSmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_normal);
          return_value=1;
      }
      else if ((conf & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_SMALL) {
          mSmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_normal);
          return_value=0;
      }
      else if ((conf & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE) {
          mSmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_normal);
          return_value=0;
      }
      else{
          mSmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
          return_value=3;
      }
         
      return return_value;
 }
	
	@Override
	protected void onActivityResult(int req, int res, Intent i) { 
		super.onActivityResult(req, res, i);
		
		// Every return from a started activity deletes the APK files in the files directory,
		// whatever the request code or result. Downloaded installers therefore do not accumulate.
		FileUtils.deleteAllApk(getFilesDir().getAbsolutePath());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new APK manager is created on each resume, saving into the files directory; the path
		// needs the trailing slash.
		apkManager = new EngelDownloadApk(getFilesDir().getAbsolutePath() + "/");
		try {
			// Shows the release notes once per versionName. The stored version starts empty, so
			// the dialog appears on first install, and it is updated at once so later resumes skip
			// it.
			String vNum = this.getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
			String oldVer = Preference.readString(getApplicationContext(), "version", "");
			if (!oldVer.equals(vNum)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(getString(R.string.txt_dialog_version_info))
					.setTitle("Info "+vNum)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create().show();

				Preference.writeString(getApplicationContext(), "version", vNum);
			}
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		Random n = new Random();
		// nextInt(3) returns 0, 1 or 2, and the test passes for 0 and 1. About two back presses in
		// three therefore show the vote dialog until the user has answered Yes or Never.
		if (!Preference.readBoolean(getApplicationContext(), "user_has_vote", false) && n.nextInt(3) <= 1)
			showVotePlayStore();
		else
			super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("MPB", "Pausing");
		
		// Stops the menu download when the activity leaves the foreground. It is started only in
		// onCreate, so resuming does not restart it.
		if (bgDownload != null) {
			bgDownload.forceStopDownload();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EasyTracker.getInstance().activityStop(this);
	}
	/**
	   * check if engel mote service is running
	   * @return true if EngelUpdateService is among the running services
	   */
	 private boolean isEngelMoteServiceRunning() {
	     ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	     // Passing Integer.MAX_VALUE as the limit asks for every running service, which are then
	     // compared by class name.
	     for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	         if (EngelUpdateService.class.getName().equals(service.service.getClassName())) {
	             return true;
	         }
	     }
	     return false;
	 }
	
	 // service connection
	private Messenger mService;

	 void doBindService() {
		 // mService is filled in later, asynchronously, by mConnection once the bind completes.
		 bindService(new Intent(this, EngelUpdateService.class), mConnection,
				 Context.BIND_AUTO_CREATE);

	 }

	 void doUnBindService() {
		 // mService is non-null only between onServiceConnected and onServiceDisconnected, so
		 // unbinding happens only while a connection is live.
		 if (mConnection != null && mService != null) {
			 unbindService(mConnection);
		 }
	 }

	 //The handler for communication
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	 /**
	  * Every incoming message falls through to the default Handler behaviour.
	  */
	 class IncomingHandler extends Handler {
		 @Override
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
		 }
	 }

	 private ServiceConnection mConnection = new ServiceConnection() {
		 @Override
		 public void onServiceConnected(ComponentName className, IBinder service) {
			 mService = new Messenger(service);
		 }

		 @Override
		 public void onServiceDisconnected(ComponentName className) {
			 mService = null;
		 }
	 };


	/**
	   * Copy the bundled offline menu into the files dir if it is not there yet
	   */
	private void loadFilesAndCreate() {
		// The raw resource is copied only when the file is absent; an existing copy is never
		// overwritten.
		File offlineMenu = new File(getFilesDir().getAbsolutePath() + "/offlinemenu.xml");
    	if (!offlineMenu.exists()) {
    		InputStream fIn = getBaseContext().getResources().openRawResource(R.raw.offlinemenu);
    	  
    		// Read the entire resource into a local byte buffer.
    		byte[] buffer;
			try {
				// The buffer is sized by available() and filled in a single read. On an
				// IOException the method returns before any file is written.
				buffer = new byte[fIn.available()];
				fIn.read(buffer);
				fIn.close();
			} catch (IOException e) {
				return;
			}
    		try {
    			FileOutputStream save = new FileOutputStream(getFilesDir().getAbsolutePath() + "/offlinemenu.xml");
    		    save.write(buffer);
    			save.flush();
    			save.close();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
	}
	
	/**
	 * Returns the entry names directly under the given asset directory; an IOException from
	 * AssetManager propagates to the caller.
	 */
	private ArrayList<String> listFiles(String dirFrom) throws IOException {
		ArrayList<String> tmp = new ArrayList<String>();
		AssetManager am = this.getAssets();
		String[] fileList = am.list(dirFrom);
		for (int i = 0; i < fileList.length; ++i) {
			tmp.add(fileList[i]);
		}
		return tmp;
	}
	
	/**
	 * Copies assets/icons/<name> to icons/<name> inside the files directory in 8 KB chunks. The
	 * target directory must already exist; any exception is printed and the copy abandoned.
	 */
	private void copyAssetToSDRAM(String strFilename) {
		try {
			File fileTarget = new File(getFilesDir().getAbsolutePath() + "/icons/",
					strFilename);
			AssetManager assetManager = getAssets();
			InputStream istr = assetManager.open("icons/" + strFilename);
			OutputStream ostr = new FileOutputStream(fileTarget);

			// Source byte[] buffer for temporary storage of loaded data
			byte[] buffer = new byte[8192];

			while (true) {
				int length = istr.read(buffer);
				if (length <= 0)
					break;
				ostr.write(buffer, 0, length);
			}

			ostr.flush();
			ostr.close();
			istr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the fragment over the main menu instead of replacing it, and records the transaction on
	 * the back stack. The popBackStack in onClose can then remove it again.
	 */
	public void switchMenuContent(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.ly_menu_frame, fragment);
		ft.addToBackStack(null);
		ft.commit();
    }
	 /**
	   * Close sliding Menu
	   */
	@Override
	public void onClose() {
		// Removes the small-menu overlay pushed by switchMenuContent, then reloads the recent-apps
		// list in the main menu.
		getFragmentManager().popBackStack();
		MenuFragment f = (MenuFragment)menuFragment;
		f.loadLastOpenApps(menuFragment.getView());
	}

	@Override
	public void onOpened() {
	}
	
	public class LoadFragmentTask extends AsyncTask<EngelView, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Void doInBackground(EngelView... item) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			appFragment = new AppFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("menu", item[0]);
			appFragment.setArguments(bundle);
			// The tag is the launch option without its first five characters, the same key the
			// folder handlers use with findFragmentByTag. An 8-character option gives a
			// 3-character tag, and one shorter than 5 characters throws
			// StringIndexOutOfBoundsException.
			ft.add(R.id.ly_content_frame, appFragment, item[0].getLaunchOption().substring(5));
			ft.commit();
			
			return null;
		}

	}
	 /**
	   * get database info and 
	   * update it
	   * @param item EngelView
	   */
	private void updateDB(EngelView item){
		// Each update opens and closes the database around a single common-apps write for the
		// item.
		db.open();
		db.updateCommonApps(item.getLaunchOption(), item.getIconName());
		db.close();
	}
	
	 /**
	   * Perform the corresponding action after a 
	   * click on item
	   * @param item EngelView
	   */
	private void doActionItem(EngelView item) {
		String content = item.getLaunchOption();
		if (item.isUrl()) {
			if (!content.startsWith("https://") && !content.startsWith("http://")){
				content = "http://" + content;
			}
			Intent openUrlIntent = new  Intent(Intent.ACTION_VIEW, Uri.parse(content));
			updateDB(item);
			startActivity(openUrlIntent);
		} 
		else if (item.isFolder()) {
			((AppFragment)appFragment).setLoadMenu(item);
		} else {
			try{
				PackageManager pm = getPackageManager();
				Intent i = pm.getLaunchIntentForPackage(item.getLaunchOption());
				// The item is recorded before the launch is attempted. Any exception from the
				// lookup or from startActivity switches to the download path.
				updateDB(item);
				startActivity(i);
			}
			catch (Exception e) {
				downloadAndUpdateUI(item);
			}
		}
	}
	 /**
	   * create a download dialog for the item and show it
	   * @param item EngelView
	   */
	void showDialog(EngelView item) {
		// Create the fragment and show it as a dialog.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Any existing "dialog" fragment is removed in the same transaction, so only one download
		// dialog shows. The back-stack entry lets Back dismiss it.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		EngelDialog.newInstance(3, item, null).show(ft, "dialog");
	}
	 /**
	   * Called when the user clicks apply in the dialog
	   * start downloading and update user interface
	   * @param item EngelView
	   */
	public void onDownloadAccept(EngelView item) {
		downloadAndUpdateUI(item);
	}
	 /**
	   * start downloading and update user interface
	   * @param item EngelView
	   */
	private void downloadAndUpdateUI(EngelView item) {
		// When offline, only a toast is shown, and a null item is ignored.
		if (!ConnectivityState.getInstance(this).isOnline(this))
			Toast.makeText(this, getString(R.string.txt_no_network), Toast.LENGTH_LONG).show();
		else {
			if (item != null) {
				itemToInstall = item;
		    	// Progress is drawn inside the AppFragment only while the secondary panel is open
		    	// and that fragment is visible.
		    	if (mSmenu.isSecondaryMenuShowing() && appFragment!=null && ((AppFragment)appFragment).isVisible())
		    		((AppFragment)appFragment).startProgress(item.getId());
				apkManager.downloadApkAndInstall(getApplicationContext(), item.getLaunchOption(), item.getId(), 
					new EngelDownloadApk.ApkInterface() {

						@Override
						public void onProgressUpdate(int val, int id) {
							// AppFragment calls are wrapped in try blocks, so a missing or
							// detached fragment does not stop the install flow.
							try {
								((AppFragment)appFragment).updateProgress(val, id);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onDownloadFail(int id, String name) {
							try {
								((AppFragment)appFragment).stopProgress(id);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							try {
						        // A failed download opens the store page for the package name
						        // reported by the callback.
						        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
						    } catch (android.content.ActivityNotFoundException anfe) {
						        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + name)));
						    } 
						}

						@Override
						public void onDownloadComplete(int id, String file) {
							try {
								((AppFragment)appFragment).stopProgress(id);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The callback's file name is resolved within the app's private files
							// directory before being handed to the installer.
							File updateFile = EngelTabMain2.this.getFileStreamPath(file);
							Uri appUri = Uri.fromFile(updateFile); 
							Intent intent = new  Intent(Intent.ACTION_VIEW);
	
							intent.setDataAndType(appUri, androidInstaller);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							startActivity(intent);
						}


					}
				);
			}
		}
	}
	 /**
	   * Displays a dialog box
	   */
	void showDialog() {
		// Create the fragment and show it as a dialog.
		pro_dialog = new ProgressDialog(this);
        pro_dialog.setTitle(R.string.txt_dialog_loading);
        pro_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pro_dialog.setMax(100);
        pro_dialog.show();
        pro_dialog.setProgress(0);	
	}


	 /**
	   * EngelTabMain2 implements MenuInterface
	   * a function is called on item click
	   * @param item EngelView on event click
	   */
	@Override
	public void onItemClicked(EngelView item) {
		tracker.sendEvent("main_menu", "click", item.getText(), 0L);
		// Non-folder items are recorded in the database before the launch is attempted, including
		// items that turn out not to be installed.
		if (!item.isFolder()) {
			db.open();
			db.updateCommonApps(item.getLaunchOption(), item.getIconName());
			db.close();
		}
		String content = item.getLaunchOption();

		if (item.isUrl()) {
			if (!content.startsWith("https://") && !content.startsWith("http://")){
				content = "http://" + content;
			}
			Intent openUrlIntent = new  Intent(Intent.ACTION_VIEW, Uri.parse(content));
			startActivity(openUrlIntent);
		} 
		else if (item.isFolder()) {
			Fragment f = getFragmentManager().findFragmentByTag(item.getLaunchOption().substring(5));
			// A folder already opened is reused by tag. The current fragment is hidden, the small
			// menu is overlaid and the secondary panel opened without animation.
			if (f != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.hide(appFragment);
				ft.show(f);
				appFragment = f;
				ft.commit();
				switchMenuContent(menuSmallFragment);
				mSmenu.showSecondaryMenu(false);
			}
			else {
				((MenuFragment)menuFragment).showLoading(View.VISIBLE);

				// A new folder shows the main menu's loading indicator. onFolderViewCreated later
				// hides it and opens the panel.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				appFragment = new AppFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("menu", item);
				appFragment.setArguments(bundle);
				ft.add(R.id.ly_content_frame, appFragment, item.getLaunchOption().substring(5));

				ft.commit();
			}
		} 
		else {
			try{
				PackageManager pm = getPackageManager();
				Intent i = pm.getLaunchIntentForPackage(item.getLaunchOption());
				startActivity(i);
			}
			catch (Exception e) {
				tracker.sendEvent("main_menu", "not_install", item.getText(), 0L);
				downloadMenuItem(item);
			}
		}
	}
	 /**
	   * start downloading and update user interface
	   * @param item EngelView
	   */
	private void downloadMenuItem(EngelView item) {
		// Uses a modal ProgressDialog instead of the AppFragment progress used by
		// downloadAndUpdateUI.
		if (!ConnectivityState.getInstance(this).isOnline(this))
			Toast.makeText(this, getString(R.string.txt_no_network), Toast.LENGTH_LONG).show();
		else {
			itemToInstall = item;
			showDialog();
			apkManager.downloadApkAndInstall(getApplicationContext(), item.getLaunchOption(), item.getId(), 
					new EngelDownloadApk.ApkInterface() {
						
						@Override
						public void onProgressUpdate(int val, int id) {
							if (pro_dialog != null){
								// Values above 99 are clamped, so 105 is shown as 100.
								if(val > 99)
									val = 100;
								pro_dialog.setProgress(val);
							}
						}
						
						@Override
						public void onDownloadFail(int id, String name) {
							try {
					        	if (pro_dialog != null) pro_dialog.dismiss();
							        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
							    } catch (android.content.ActivityNotFoundException anfe) {
							        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + name)));
							    }
						}
						
						@Override
						public void onDownloadComplete(int id, String file) {
							if (pro_dialog != null) pro_dialog.dismiss();
							File updateFile = EngelTabMain2.this.getFileStreamPath(file);
							Uri appUri = Uri.fromFile(updateFile); 
							Intent intent = new  Intent(Intent.ACTION_VIEW);

							intent.setDataAndType(appUri, androidInstaller);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							startActivity(intent);

						}
					}
			);
		}
		
	}
	 /**
	   * show new menu when download is complete
	   */
	@Override
	public void onDownloadComplete() {
		// A fresh menu has arrived. The old fragment is removed if attached, and a new instance
		// replaces it so it is rebuilt from the downloaded data.
		if (menuFragment != null && menuFragment.isAdded()){
			getFragmentManager().beginTransaction().remove(menuFragment).commit();
		}
		menuFragment = new MenuFragment();
		getFragmentManager().beginTransaction().replace(R.id.ly_menu_frame, menuFragment).commit();
	}

	 /**
	   * disable loading view
	   */
	@Override
	public void onDownloadFail() {
		Log.v("MPB", "no updates");
		// Only hides the loading indicator; the menu already shown stays in place.
		if (menuFragment != null && menuFragment.isAdded()){
			((MenuFragment)menuFragment).showLoading(View.INVISIBLE);
		}
	}

	@Override
	public void onProgressUpdate() {
		
	}
	 /**
	   * SlidingMenu click on settings image
	   */
	@Override
	public void onSettingClicked() {
		// Opens the left preferences panel with animation.
		mSmenu.showMenu(true);
	}

	@Override
	public void onAppItemClicked(EngelView item) {
		tracker.sendEvent("app_menu", "menu", item.getText(), 0L);
		doActionItem(item);
	}

	@Override
	public void onMenuSmallItemClicked(EngelView item) {
		tracker.sendEvent("small_menu", "click", item.getText(), 0L);
		// Works like onItemClicked, except that nothing is written to the database.
		String content = item.getLaunchOption();

		if (item.isUrl()) {
			if (!content.startsWith("https://") && !content.startsWith("http://")){
				content = "http://" + content;
			}
			Intent openUrlIntent = new  Intent(Intent.ACTION_VIEW, Uri.parse(content));
			startActivity(openUrlIntent);
		} 
		else if (item.isFolder()) {
			Fragment f = getFragmentManager().findFragmentByTag(item.getLaunchOption().substring(5));
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (f != null) {
				ft.hide(appFragment);
				ft.show(f);
				appFragment = f;
				ft.commit();
			}
			else {
				// For a new folder, the current content is hidden and the new fragment added in
				// one transaction, without the loading indicator.
				if (appFragment != null) ft.hide(appFragment);
				appFragment = new AppFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("menu", item);
				appFragment.setArguments(bundle);
				ft.add(R.id.ly_content_frame, appFragment, item.getLaunchOption().substring(5));

				ft.commit();
			}
		} 
		else {
			try{
				PackageManager pm = getPackageManager();
				Intent i = pm.getLaunchIntentForPackage(item.getLaunchOption());
				startActivity(i);
			}
			catch (Exception e) {
				downloadMenuItem(item);
			}
		}
		
	}

	@Override
	public void onAdChanged() {
		// Refreshes only once the menu's view exists; exceptions from refreshAd are logged and
		// swallowed.
		if (menuFragment != null && menuFragment.getView() != null){
			MenuFragment f = (MenuFragment) menuFragment;
			try {
				f.refreshAd();
			}
			catch (Exception e) {
				Log.e("MPB", "Possible null pointer");
			}
		}
	}

	@Override
	public void onFolderViewCreated() {
		// Finishes a folder opening begun from the main menu. When the panel is already open, as
		// for folders opened from the small menu, the small-menu overlay is not pushed a second
		// time.
		if (!mSmenu.isSecondaryMenuShowing()) {
			((MenuFragment)menuFragment).showLoading(View.INVISIBLE);
			mSmenu.showSecondaryMenu(false);
			switchMenuContent(menuSmallFragment);
		}
	}

	/**
	 * Shows the main menu's loading indicator while the menu download runs.
	 */
	@Override
	public void onDownloadStarted() {
		((MenuFragment)menuFragment).showLoading(View.VISIBLE);
	}
	
}
