/*
 * Builds a home-menu screen with five parts: a tile grid read from a menu XML file, a row of up to
 * six most-used app or link shortcuts from a database, a tile that rotates RSS headlines, an ad
 * tile filled from preferences, and a weather widget. Clicks on tiles, headlines and the ad go to
 * the host activity through MenuInterface. onAttach must run first, because it sets mCallback and
 * db, and onCreateView then sets context, rssHandler and screenSize, which the tile builders and
 * the resume and pause hooks rely on. rssReader reposts itself on rssHandler every REFRESH_TIME ms
 * while a feed and a view exist. frameList collects the flippable tiles so revertFlip can turn any
 * open info face back.
 */
package com.lanvatec.engeldroidtab;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvatec.engelsmartimageview.SmartImageView;
import com.lanvatec.utils.BuildViewReader;
import com.lanvatec.utils.CommonApps;
import com.lanvatec.utils.ConnectivityState;
import com.lanvatec.utils.EngelApi;
import com.lanvatec.utils.EngelCommonDB;
import com.lanvatec.utils.FlipAnimator;
import com.lanvatec.utils.MenuFrame;
import com.lanvatec.utils.Preference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

import zh.wang.android.utils.YahooWeather4a.WeatherInfo;
import zh.wang.android.utils.YahooWeather4a.YahooWeatherInfoListener;
import zh.wang.android.utils.YahooWeather4a.YahooWeatherUtils;

/**
 * Besides plain clicks, this class also supplies the TextSwitcher's headline views (makeView),
 * receives the weather result (gotWeatherInfo) and takes the city typed in EngelDialog
 * (onCityAdded).
 */
public class MenuFragment extends Fragment implements OnClickListener, OnLongClickListener, ViewSwitcher.ViewFactory, YahooWeatherInfoListener, EngelDialog.EngelDialogInterface{
	
	/**
	 * Sets the length of mButtons and the row limit passed to getMostUsedApps.
	 */
	public static final int MAX_RECENT_TASKS = 6;
	/**
	 * Delay in milliseconds between two headline changes in rssReader.
	 */
	protected static final int REFRESH_TIME = 5000;
	Context context;
	/**
	 * Set in onCreateView to offlinemenu.xml under the app's files directory; loadMenu falls back
	 * to the bundled asset of the same name when this file cannot be read.
	 */
	private String menuPathData;
	/**
	 * Rebuilt on each loadMenu call with the items flagged as folders, in menu order.
	 */
	ArrayList<EngelView> folders;
	private EngelCommonDB db;
	/**
	 * Holds every flip frame made by getButton; it is replaced at the start of loadMenu, so
	 * revertFlip only touches tiles of the current grid.
	 */
	private ArrayList<MenuFrame> frameList;
	/**
	 * Display size in pixels; tile widths and heights are fixed fractions of it.
	 */
	Point screenSize;
    private RSSFeed rssFeed;
    /**
     * Index of the next headline to show; rssReader wraps it to 0 and the feed task resets it.
     */
    private int rssNum = 0;
    private Handler rssHandler;
	/**
	 * Set by showLoading, true only while it was last called with View.VISIBLE.
	 */
	boolean isDownloading = true;
	
	private ImageView imgWeather;
	private TextView txtWeather;
	private WeatherInfo weatherInfo;
	/**
	 * Static, so it points to the same YahooWeatherUtils instance in every MenuFragment.
	 */
	static YahooWeatherUtils yahooWeatherUtils;
	public MenuInterface mCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that the container activity has implemented
	    // the callback interface.
	    try {
	        // If the activity does not implement MenuInterface, the exception is printed and
	        // mCallback stays null.
	        mCallback = (MenuInterface) activity;
	    } catch (Exception e) {
	       e.printStackTrace();
	    }
	    // A new database helper on each attach; every method that uses it opens it before and
	    // closes it after.
	    db = new EngelCommonDB(activity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Removes the pending headline rotation so it does not run while paused; onResume posts it
        // again.
        rssHandler.removeCallbacks(rssReader);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // With no feed loaded yet, run does nothing and does not repost, so rotation then starts
        // only when EngelRSSReader posts it.
        rssHandler.post(rssReader);
		// Rebuilds the shortcut row on each resume so it matches the database as it is now.
		loadLastOpenApps(getView());
		getView().findViewById(R.id.ly_menu_loading).setVisibility(View.INVISIBLE);
	}
	

    /**
     * The result arrives later in gotWeatherInfo, since this fragment is passed as the listener;
     * the country code of the default locale goes with the query.
     */
    public void searchForWeather(String city) {
        try {
        	yahooWeatherUtils = YahooWeatherUtils.getInstance();
			yahooWeatherUtils.queryYahooWeather(getActivity().getApplicationContext(), city, Locale.getDefault().getCountry(), this);
		} catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Shows the next headline on the tile tagged "rss", makes a tap on that tile open the
	 * headline's link, then schedules itself again. Example: with 3 items and rssNum 3, the index
	 * wraps to 0, item 0 is shown and rssNum becomes 1.
	 */
	Runnable rssReader = new Runnable() {

        public void run() {
        	// A null or empty feed ends the chain here with no repost.
        	if(rssFeed != null && !rssFeed.getItems().isEmpty()){
	        	if(rssNum >= rssFeed.getItems().size())
	        		rssNum  = 0;
	            RSSItem item = rssFeed.getItems().get(rssNum); 
	            rssNum++;
	            // The repost sits inside this check, so once the view is gone the chain stops
	            // until onResume or the feed task posts it again.
	            if(getView() != null)
			        {
		        	// The TextSwitcher animates from the old title to the new one, using views
		        	// made by makeView.
		        	TextSwitcher txt = (TextSwitcher)getView().findViewWithTag("rss").findViewById(R.id.sw_text_special_button);
		            txt.setText(item.getTitle());
        	   
       	            // The listener is replaced on each tick so that a tap opens the headline shown
       	            // at that moment.
       	            getView().findViewWithTag("rss").setOnClickListener(new OnClickListener() {
       	            	
      				  @Override
      				  public void onClick(View v) {
      					// A headline is sent to the host as a non-folder EngelView flagged as a
      					// URL, with its link as the launch option.
      					EngelView e = new EngelView();
      					e.setFolder(false);
      					e.setUrl(true);
      					e.setLaunchOption(item.getLink().toString());
      					mCallback.onItemClicked(e);
      				  }
      				  });
       	            
                    rssHandler.postDelayed(rssReader, REFRESH_TIME);
			        }
            }
           
        }
	
	};
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored for loadMenu, loadLastOpenApps and the ad methods, which all read it after this
		// point.
		context = getActivity();
		// The handler is created on the calling (main) thread, and onResume and onPause use it, so
		// they rely on this view having been made first.
		rssHandler = new Handler();
		menuPathData = context.getFilesDir() + "/offlinemenu.xml";
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// get screen size
		screenSize = new Point(); 
		display.getSize(screenSize);
		View v = inflater.inflate(R.layout.view_menu_fragment, container, false);
		// The six recent-app slots, in order; slot i shows entry i of the most-used list.
		mButtons[0] = v.findViewById(R.id.img_recent_1); 
		mButtons[1] = v.findViewById(R.id.img_recent_2);
		mButtons[2] = v.findViewById(R.id.img_recent_3);
		mButtons[3] = v.findViewById(R.id.img_recent_4);
		mButtons[4] = v.findViewById(R.id.img_recent_5);
		mButtons[5] = v.findViewById(R.id.img_recent_6);
		txtWeather = (TextView)v.findViewById(R.id.txt_menu_forecast);
		imgWeather = (ImageView)v.findViewById(R.id.img_menu_forecast);
		// The hint text and the weather query are skipped when the view is recreated from saved
		// state.
		if(savedInstanceState == null){
			// An empty saved city shows a prompt to set one; otherwise a placeholder shows while
			// the query runs.
			if(Preference.readString(getActivity(), "forecast_city", "").isEmpty())
				txtWeather.setText(R.string.txt_menu_forecast_empty);
			else
				txtWeather.setText(R.string.txt_menu_forecast);
			String city = Preference.readString(getActivity(), "forecast_city", "");
			if(!city.isEmpty())
		    	searchForWeather(city);
		}
		v.findViewById(R.id.bt_menu_settings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View b) {
				mCallback.onSettingClicked();
			}
		});
		// A tap opens the forecast link or asks for a city; a long press clears the display and
		// always asks for a city.
		txtWeather.setOnClickListener(weatherClickListener);
		imgWeather.setOnClickListener(weatherClickListener);
		txtWeather.setOnLongClickListener(weatherLongListener);
		imgWeather.setOnLongClickListener(weatherLongListener);
		// If either load throws, the error is printed and the view is still returned.
		try {
			loadMenu(v, menuPathData);
			loadLastOpenApps(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v; 
	}
	/**
	 * Returns true only when java.net.URL accepts the string, which needs a known protocol such as
	 * http; a package name like com.foo.bar has none, so it gives false.
	 */
	private boolean isURL(String url)
	{
		try
		{
		    new URL(url);
		    return true;
		}
		catch (MalformedURLException e)
		{
		    return false;
		}
	}
	/**
	 * Any value other than View.VISIBLE clears isDownloading. When the view exists, it picks a
	 * random tip and shows or hides the loading overlay.
	 */
	public void showLoading(int vis){
		
		if(vis == View.VISIBLE)
			isDownloading = true;
		else
			isDownloading = false;
		if(getView() != null){
			FrameLayout pg = (FrameLayout)getView().findViewById(R.id.ly_menu_loading);
			TextView txt = (TextView)getView().findViewById(R.id.txt_tool_tip);
			Random r = new Random();
			String[] txts = getResources().getStringArray(R.array.txt_tips_array);
			// nextInt(length) gives an index from 0 to length - 1, so the tips array must not be
			// empty.
			txt.setText(txts[r.nextInt(txts.length)]);
			pg.setVisibility(vis);
		}
	}
	/**
	 * Fills the shortcut row from the database's most-used entries and keeps the database open for
	 * the whole pass.
	 */
	protected void loadLastOpenApps(View v) {
		// Every slot is hidden first and listeners are set on all of them, so entries that are
		// deleted or cannot be resolved leave no stale shortcut from the last fill.
		for (View b : mButtons) {
			b.setVisibility(View.GONE);
			b.setOnClickListener(this);
			b.setOnLongClickListener(this);
		}
		final PackageManager pm = context.getPackageManager();
		db.open();
		// The limit is passed as the string "6".
		List<CommonApps> mList = db.getMostUsedApps(String.valueOf(MAX_RECENT_TASKS));
		for (int i = 0; i < mList.size(); ++i) {
			Intent intent;
			String launch = mList.get(i).getPackage();
			// A stored value that parses as a URL becomes a VIEW intent; anything else is treated
			// as a package name.
			if(isURL(launch))
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launch));
			else
				intent = pm.getLaunchIntentForPackage(launch);
			// getLaunchIntentForPackage returns null when the package has no launchable activity,
			// so the entry is deleted and stops coming back.
			if(intent == null) {
				db.deleteCommonApps(mList.get(i));
				continue;
			}
			// Drop the reset-task flag and always launch in a new task
			intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Label and icon come from whichever activity resolves the intent; for URL entries
			// that is the handler of the link, not the link itself.
			final ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
			if (resolveInfo == null)
				continue;
			final ActivityInfo activityInfo = resolveInfo.activityInfo;
			String title = activityInfo.loadLabel(pm).toString();
			Drawable importantIcon = null;
			if(launch != null && launch.contains("www.") && mList.get(i).getIcon() != null)
			{
				
			} else {
				importantIcon = activityInfo.loadIcon(pm);
			}
			// A slot is only shown when the resolved label is not empty.
			if (title != null && title.length() > 0) {
				// The slot index follows the list index, not a count of shown slots.
				View b = mButtons[i];
				if(importantIcon != null)
					((SmartImageView)b).setImageDrawable(importantIcon);
				else
					((SmartImageView)b).setImageUrl(EngelApi.HOST.toString() + EngelApi.IMG.toString() + "/" + mList.get(i).getIcon(), "icons/" + mList.get(i).getIcon());
				// The tag carries the intent that onClick starts and onLongClick reads.
				b.setTag(intent);
				b.setVisibility(View.VISIBLE);
				// Resets any pressed or focused look left on the slot from before the reload.
				b.setPressed(false);
				b.clearFocus();
			}
		}
		db.close();
	}
	/**
	 * Builds the tile grid. It fills the columns left to right, each tile taking up span columns,
	 * and starts a new row once getColNum() is reached. Example: spans 2,1,2 make 3 columns, and
	 * the tiles land at columns 0 and 2 of row 0, then column 0 of row 1.
	 */
	protected void loadMenu(View v, String menuPath) {
		// Returns at once if it is called before onCreateView has set context.
		if(context == null || v == null)
			return;
		BuildViewReader mReader = null;
		frameList = new ArrayList<MenuFrame>();
	    int nCol = 0;
	    int nRow = 0;
		
		try {
			// If the downloaded file is missing or cannot be parsed, the bundled asset is tried.
			// If that fails too, the method returns before removeAllViews, so the grid keeps its
			// old tiles.
			mReader = new BuildViewReader(new File(menuPath), EngelApi.MENUID.toString());
		} catch (Exception e1) {
			//if there are no menu in files load the menu in assets
	            AssetManager assetManager = context.getAssets();
	            try {
					mReader = new BuildViewReader(assetManager.open("offlinemenu.xml"),EngelApi.MENUID.toString());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
		}
		final GridLayout root = (GridLayout)v.findViewById(R.id.ly_menu_actions);
		// Cleared so that calling this again replaces the tiles instead of adding to them.
		root.removeAllViews();
	    ArrayList<EngelView> list = mReader.getItems();
	    folders = new ArrayList<EngelView>();
	    
	    for(int i = 0; i < list.size(); i++){
	    	View button;
	    	EngelView item = list.get(i);
	        // The span sets both how many grid columns the tile covers and which width the tile
	        // builders pick.
	        int incr = item.getSpan();

	    	// Each tile gets one centered row cell and incr columns starting at nCol.
	    	GridLayout.Spec row = GridLayout.spec(nRow, GridLayout.CENTER);
	    	GridLayout.Spec col = GridLayout.spec(nCol,incr);
	    	// No special value gives a normal tile tagged "tab" plus its list index. "rss" in any
	    	// case gives the headline tile that rssReader finds by tag. Any other value gives the
	    	// ad tile that refreshAd finds by the tag "ad".
	    	if(item.getSpecial() == null || item.getSpecial().isEmpty()){
	    		button = getButton(item);
	    		button.setTag("tab" + i);
	    		if(item.isFolder()){
	    			folders.add(item);
	    		}
	    	}else if(item.getSpecial().equalsIgnoreCase("rss")){
	    			button = getSpecialButton(item);
	    			button.setTag("rss");
	    	} else {
	    		
	    		button =  getAdButton(item);
	    		button.setTag("ad");
	    	}
	    	root.setClipChildren(false);
	    	root.setClipToPadding(false);
	    	root.addView(button, new GridLayout.LayoutParams(row, col));
	    	nCol = nCol + incr;
	    	// A tile that overshoots is still placed before the wrap. Example with 3 columns and
	    	// spans 2, 2: the second tile lands at column 2, nCol becomes 4, and the next tile
	    	// starts row 1.
	    	if(nCol >= mReader.getColNum()){
	    		nCol = 0;
	    		nRow++;
	    	}
	     }
	    // A tap on empty grid space turns any flipped tile back to its front.
	    root.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				revertFlip();
			}
		});
	   	
	}

	/**
	 * Builds a normal tile with two faces: a front with icon, title and "new" badge, and a back
	 * info face, plus the flip behavior between them.
	 */
	private View getButton(final EngelView item){
		String imgPath = "icons/" + item.getIconName();
		String text = item.getText();
		String info = item.getInfoText();
		
		// Color.parseColor throws IllegalArgumentException on a string it does not recognize, so
		// the menu must give a form like #RRGGBB.
		int bgColor = Color.parseColor(item.getBgColor());
		boolean isNew = item.isNew();
		int span = item.getSpan();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = new LinearLayout(getActivity());
		// With a non-null root, inflate attaches the layout to that LinearLayout and returns the
		// root, so button and view are the same object.
		View button = inflater.inflate(R.layout.button_menu, view);
		((LinearLayout)button).setClipChildren(false);
		final MenuFrame vFlip = (MenuFrame)button.findViewById(R.id.ly_button_flipper);
		vFlip.setClipChildren(false);
		ViewGroup.LayoutParams params = vFlip.getLayoutParams();
		// Span 1 gets 13.5% of the screen width, span 2 gets 29%, and any other span gets 55%. On
		// a 1280 px wide screen that is 172, 371 or 704 px, and the height is 28% of the screen
		// height (224 px on an 800 px screen).
		switch(span){
		case 1:
			params.width = (int)(screenSize.x * 0.135);
			break;
		case 2:
			params.width = (int)(screenSize.x * 0.29);
			break;
		default:
			params.width = (int)(screenSize.x * 0.55);
			break;
		}
		params.height = (int)(screenSize.y * 0.28);
		vFlip.setLayoutParams(params);
		
		// Registered so revertFlip can turn this tile back.
		frameList.add(vFlip);
		final RelativeLayout ly = (RelativeLayout)button.findViewById(R.id.ly_button_root);
		final LinearLayout lyinfo = (LinearLayout)button.findViewById(R.id.ly_container_info_app);
		SmartImageView img = (SmartImageView)button.findViewById(R.id.img_menu_button);
		ImageView imgNew = (ImageView)button.findViewById(R.id.img_button_isnew);
		ImageView imgInfo = (ImageView)button.findViewById(R.id.img_button_info);
		TextView txt = (TextView)button.findViewById(R.id.txt_menu_button);
		TextView txtInfo = (TextView)button.findViewById(R.id.txt_menu_button_info);
		ly.setBackgroundColor(bgColor);
		lyinfo.setBackgroundColor(bgColor);
		// The icon is requested from the server image path plus the icon name, with "icons/" plus
		// the name passed as the second argument.
		img.setImageUrl(EngelApi.HOST.toString() + EngelApi.IMG.toString() + "/" + item.getIconName(), imgPath);
		if(isNew)
			imgNew.setVisibility(View.VISIBLE);
		else 
			imgNew.setVisibility(View.INVISIBLE);
		txt.setText(text);
		txtInfo.setText(info);
		// A tap on the tile's outer wrapper opens the item through the host.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mCallback.onItemClicked(item);
			}
		});

			// Any other open tile is turned back first, then this one animates from front to info
			// face and is marked flipped, so at most one tile shows its info face at a time.
			imgInfo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					revertFlip();
		            AnimationSet animSet = new AnimationSet(false);
					// The pivot is the center of the info layout, taken from its size at the time
					// of the click.
					FlipAnimator animator = new FlipAnimator(ly, lyinfo, lyinfo.getWidth()/2,lyinfo.getHeight()/2);
	                animSet.addAnimation(animator);
					vFlip.startAnimation(animSet);
					vFlip.setFlip(true);
				}
			});

			// When the front is hidden (info showing), a tap plays the flip in reverse and clears
			// the flag; otherwise it opens the item.
			vFlip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FlipAnimator animator = new FlipAnimator(ly, lyinfo, lyinfo.getWidth()/2,lyinfo.getHeight()/2);
					if (ly.getVisibility() == View.GONE) {
                        animator.reverse();
                        vFlip.setFlip(false);
                        vFlip.startAnimation(animator);
						return;
		            }
		            else {
						mCallback.onItemClicked(item);
		            }
					
				}
			});

		return button;
	}
	
	/**
	 * Unlike the static overload below, this one lets IOException reach the caller and does not
	 * check for a missing activity.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException
	{
	    AssetManager assetManager = getActivity().getAssets();
	    InputStream istr = assetManager.open(strName);
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);
	    return bitmap;
	}
	
	/**
	 * Builds the headline tile: a TextSwitcher with slide animations whose child views come from
	 * makeView, plus a feed download started when the device is online.
	 */
	private View getSpecialButton(final EngelView item){
		String imgPath = "icons/" + item.getIconName();
		int bgColor = Color.parseColor(item.getBgColor());
		int span = item.getSpan();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = new LinearLayout(getActivity());
		View button = inflater.inflate(R.layout.button_special, view);
		SmartImageView img = (SmartImageView)button.findViewById(R.id.img_special_button);
		img.setImageUrl(EngelApi.HOST.toString() + EngelApi.IMG.toString() + "/" + item.getIconName(), imgPath);
		TextSwitcher swTxt = (TextSwitcher)button.findViewById(R.id.sw_text_special_button);
		swTxt.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getActivity(),
                R.anim.view_slide_down);
        Animation out = AnimationUtils.loadAnimation(getActivity(),
                R.anim.view_slide_up);
        swTxt.setInAnimation(in);
        swTxt.setOutAnimation(out);
        LinearLayout l = (LinearLayout)button.findViewById(R.id.ly_button_special);
        LayoutParams params = (LayoutParams) l.getLayoutParams();
		// Span 1 gets 13.5% of the screen width, span 2 gets 42%, and others get 44.5%; the height
		// is 30% of the screen height, with 5 px margins.
		switch(span){
		case 1:
			params.width = (int)(screenSize.x * 0.135);
			break;
		case 2:
			params.width = (int)(screenSize.x * 0.42);
			break;
		default:
			params.width = (int)(screenSize.x * 0.445);
			break;
		}
		params.height = (int)(screenSize.y * 0.3);
		params.setMargins(5, 5, 5, 5);
		// The params object is the one l already uses, so the sizes set above are applied to l.
		button.setLayoutParams(params);
		l.setBackgroundColor(bgColor);
		// Each build starts its own download; when offline, no feed is loaded and the tile shows
		// no headline.
		if(ConnectivityState.getInstance(getActivity()).isOnline(getActivity())){
			String uri = getString(R.string.engel_rss_uri);
			EngelRSSReader rss = new EngelRSSReader();
			// Exceptions from execute are ignored; failures inside the task come back as a null
			// result, which onPostExecute skips.
			try{
				rss.execute(uri);
			}catch (Exception e){
			}
		}
		return button;
	}
	
	/**
	 * Overrides the menu item's title, icon and URL with the saved ad preferences, using the XML
	 * values as defaults. The item itself is changed, so its click sends the values it now holds.
	 */
	protected View getAdButton(final EngelView item){
		String text = Preference.readString(context, "ad_title", item.getText());
		// A title longer than 8 characters is cut to its first 6 plus "..": "Promotions" becomes
		// "Promot..", while "Discount" (8) stays as it is.
		if(text.length() > 8)
			text = text.substring(0, 6) +"..";
		item.setText(text);
		item.setIconName(Preference.readString(context, "ad_icon", item.getIconName()));
		item.setLaunchOption(Preference.readString(context, "ad_url", item.getLaunchOption()));
		// Any launch option containing "www" is flagged as a URL.
		if(item.getLaunchOption().contains("www"))
			item.setUrl(true);
		else
			item.setUrl(false);
		String title = item.getText();
		int bgColor = Color.parseColor(item.getBgColor());
		// The second image argument here is a fixed path, whatever the item's icon is.
		String imgPath = "icons/ic_engeldroid.png";
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = new LinearLayout(getActivity());
		View button = inflater.inflate(R.layout.button_ad, view);
		SmartImageView img = (SmartImageView)button.findViewById(R.id.img_special_button);
		img.setImageUrl(EngelApi.HOST.toString() + EngelApi.IMG.toString() + "/" + item.getIconName(), imgPath);
		TextView txt = (TextView)button.findViewById(R.id.txt_special_button_title);
		txt.setText(title);
        LinearLayout l = (LinearLayout)button.findViewById(R.id.ly_button_special);
        LayoutParams params = (LayoutParams) l.getLayoutParams();
		// Span 1 gets 13.5% of the screen width, span 2 gets 29%, and others get 40%; the height
		// is 30% of the screen height, with 10 px margins.
		switch(item.getSpan()){
		case 1:
			params.width = (int)(screenSize.x * 0.135);
			break;
		case 2:
			params.width = (int)(screenSize.x * 0.29);
			break;
		default:
			params.width = (int)(screenSize.x * 0.4);
			break;
		}
		params.height = (int)(screenSize.y * 0.3);
		params.setMargins(10, 10, 10, 10);
		button.setLayoutParams(params);
		l.setBackgroundColor(bgColor);
		view.setLayoutParams(params);
		button.setOnClickListener(new OnClickListener() {
			
			  @Override
			  public void onClick(View v) {
				mCallback.onItemClicked(item);
			  }
			  });
		return button;
	}
	/**
	 * Reapplies the ad preferences to the existing tile tagged "ad" without rebuilding the grid.
	 * It needs loadMenu to have placed an ad tile, and the defaults come from a fresh EngelView.
	 */
	public void refreshAd(){
		EngelView item = new EngelView();
		if(getView() != null){
			View v = getView().findViewWithTag("ad");
			// Unlike getAdButton, the title is not shortened here.
			item.setText(Preference.readString(context, "ad_title", item.getText()));
			item.setIconName(Preference.readString(context, "ad_icon", item.getIconName()));
			item.setLaunchOption(Preference.readString(context, "ad_url", item.getLaunchOption()));
			if(item.getLaunchOption().contains("www"))
				item.setUrl(true);
			else
				item.setUrl(false);
			String title = item.getText();
			String imgPath = "icons/" + item.getIconName();
			((SmartImageView)v.findViewById(R.id.img_special_button)).setImageUrl(EngelApi.HOST.toString() + EngelApi.IMG.toString() + "/" + item.getIconName(), imgPath);
			((TextView)v.findViewById(R.id.txt_special_button_title)).setText(title);
			// The listener is replaced so that a tap sends this new item.
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCallback.onItemClicked(item);
				}
			});
		}
	}
/**
 * Turns back every frame flagged as flipped, with child 0 as the front and child 1 as the info
 * face, and plays the flip in reverse when the front is hidden.
 */
private void revertFlip(){
		for (MenuFrame m : frameList) {
			if(m.isFlip()){
                FlipAnimator animator = new FlipAnimator(m.getChildAt(0), m.getChildAt(1), m.getChildAt(1).getWidth()/2,m.getChildAt(1).getHeight()/2);
				
				if (m.getChildAt(0).getVisibility() == View.GONE) {
                    animator.reverse();
				m.startAnimation(animator);
				}
				else { 
					m.startAnimation(animator);
				}
				m.setFlip(false);
			}
		}
	}
	
	/**
	 * Filled in onCreateView, one slot per recent task.
	 */
	final View[] mButtons = new View[MAX_RECENT_TASKS];
	@Override
	public void onClick(View v) {
		for (View b : mButtons) {
			if (b == v) {
				Intent intent = (Intent) b.getTag();
				startActivity(intent);
			}
		}
	}
	
	@Override
	public boolean onLongClick(final View v) {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_explode);
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
				Intent intent = (Intent) v.getTag();
				db.open();
				String pack =intent.getPackage();
				// A link shortcut is stored under its URL, so the intent's data string is used as
				// the key; otherwise the intent's package is used.
				if(intent.getAction() == Intent.ACTION_VIEW)
					pack = intent.getDataString();
				if(pack != null){
					db.deleteCommonApps(pack);
					db.close();
					// Refilling rebuilds all slots from the database, so the remaining entries
					// move up into the freed slots.
					loadLastOpenApps(getView());}
			
			}
		});
		v.clearAnimation();
		v.startAnimation(animation);
		return true;
	}
	@Override
	public View makeView() {
		TextView t = new TextView(getActivity());
        t.setLayoutParams(new TextSwitcher.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextColor(Color.WHITE);
        t.setTextSize(15);
        return t;
	}
	/**
	 * The host activity must implement this; onItemClicked gets tiles, headlines and the ad, and
	 * onSettingClicked gets the settings button.
	 */
	public interface MenuInterface{
		public void onItemClicked(EngelView item);
		public void onSettingClicked();
	}
	/**
	 * Downloads and parses the feed off the main thread and hands the result to the rotation on
	 * the main thread.
	 */
	private class EngelRSSReader extends AsyncTask<String, Void, RSSFeed> {
	    @Override
	    protected void onPostExecute(RSSFeed result) {
	      super.onPostExecute(result);
	      if (result != null) {
	    	  rssFeed = result;
	    	  rssNum = 0;
	    	  // The pending post is removed before the new one so that only one rotation chain
	    	  // runs after a new feed arrives.
	    	  rssHandler.removeCallbacks(rssReader);
	    	  rssHandler.post(rssReader);
	      }
	    }

	    @Override
	    protected RSSFeed doInBackground(String... params) {
	      RSSReader reader = new RSSReader();
	      RSSFeed feed = null;
	      // Any load or parse error is printed and gives a null result.
	      try {
	        // load() returns the parsed RSS feed or throws an exception
	        feed = reader.load(params[0]); 
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	      return feed;
	    }

	  }
	OnClickListener weatherClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Preference.readString(getActivity(), "forecast_city", "").isEmpty()){
				showDialog();
    		}
    		else if(weatherInfo != null){
    			String url = weatherInfo.getLink();
    			if (!url.startsWith("https://") && !url.startsWith("http://")){
    	            url = "http://" + url;
    	        }
    	        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	        startActivity(openUrlIntent);
    		}
    		else{
    			Toast.makeText(getActivity(), R.string.txt_menu_forecast_notfound, Toast.LENGTH_LONG).show();
    		}
		}
	};
	
	/**
	 * Resets the widget to its empty state and asks for a city again; returning true stops a click
	 * from also firing.
	 */
	OnLongClickListener weatherLongListener = new OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v) {
			txtWeather.setText(R.string.txt_menu_forecast_empty);
    		imgWeather.setImageResource(R.drawable.na);
    		showDialog();
			return true;
		}
		
	};
	
	void showDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    // Any dialog already shown under this tag is removed in the same transaction, so only one
	    // city dialog exists.
	    Fragment prev =  getFragmentManager().findFragmentByTag("dialog_weather");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    // Back then undoes this transaction and closes the dialog.
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    EngelDialog newFragment = EngelDialog.newInstance(EngelDialog.TYPE_CITY, null, this);
	    // show commits the transaction and adds the dialog under the tag that the lookup above
	    // searches for.
	    newFragment.show(ft, "dialog_weather");
	}
	@Override
	public void gotWeatherInfo(WeatherInfo weatherInfo) {
		if(weatherInfo == null){
    		txtWeather.setText(R.string.txt_menu_forecast_notfound);
    		imgWeather.setImageResource(R.drawable.na);
    	}
    	else{
    		this.weatherInfo = weatherInfo;
    		txtWeather.setText(weatherInfo.getLocationCity() + " " + weatherInfo.getCurrentTempC() + " C\u00ba");
    		imgWeather.setImageBitmap(getBitmapFromAsset(getActivity(), weatherInfo.getCurrentCode() + ".png"));
    	}
	}
	/**
	 * Returns null for a null context or an asset that cannot be opened or decoded, since
	 * IOException is swallowed; a null bitmap clears the image view.
	 */
	public static Bitmap getBitmapFromAsset(Context context,String strName)
	{
		if(context == null)
			return null;
	    AssetManager assetManager = context.getAssets();
	    Bitmap bitmap = null;
	    try {   
	    InputStream istr = assetManager.open(strName);
	     bitmap = BitmapFactory.decodeStream(istr);
	     istr.close();
	    }
	    catch (IOException e) {}
	    return bitmap;
	}
	@Override
	public void onCityAdded(String s) {
		// An empty or null city falls back to the saved preference, which is only possible while
		// the fragment is attached.
		if((s == null || s.isEmpty()) && getActivity() != null){
			s = Preference.readString(getActivity(), "forecast_city", "");
		}
		txtWeather.setText(R.string.txt_menu_forecast);
		searchForWeather(s);
	}
}
