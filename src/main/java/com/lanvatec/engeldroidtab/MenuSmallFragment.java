/*
 * Fills a scrollable layout with one coloured icon button per folder entry of the main menu. The
 * menu is read from offlinemenu.xml in the app's files directory, or from the bundled asset of the
 * same name if that fails. onAttach keeps the host activity as the click callback, and
 * onCreateView measures the screen before calling loadMenu, because getButton sizes each button
 * from that measurement. Parse errors are only printed, leaving the layout as inflated.
 */
package com.lanvatec.engeldroidtab;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvatec.engelsmartimageview.SmartImageView;
import com.lanvatec.utils.BuildViewReader;
import com.lanvatec.utils.EngelApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MenuSmallFragment extends Fragment {
	MenuSmallInterface mCallback;
	Point screenSize;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement MenuSmallInterface; otherwise the cast failure is only
			// printed and mCallback stays null.
			mCallback = (MenuSmallInterface) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.view_menu_small_fragment,
				container, false);

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenSize = new Point();
		// Fills screenSize with the display size in pixels before loadMenu, which needs it for
		// button sizes.
		display.getSize(screenSize);

		try {
			loadMenu(v);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return v;
	}

	protected void loadMenu(View v) throws ParserConfigurationException,
			SAXException, IOException {

		BuildViewReader mReader;

		// Any exception from the stored file falls back to the asset copy; if that fails too,
		// loadMenu returns and adds no buttons.
		try {
			mReader = new BuildViewReader(new File(getActivity().getFilesDir()
					+ "/offlinemenu.xml"), getString(R.string.mainmenu));
		} catch (Exception e) {
			AssetManager assetManager = getActivity().getAssets();
			try {
				mReader = new BuildViewReader(assetManager.open("offlinemenu.xml"),
						getString(R.string.mainmenu));
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}

		LinearLayout root = (LinearLayout) v
				.findViewById(R.id.ly_menusmall_scroll);
		// Clears earlier buttons so the list is not doubled when loadMenu runs again.
		root.removeAllViews();

		ArrayList<EngelView> list = mReader.getItems();

		for (int i = 0; i < list.size(); i++) {
			EngelView item = list.get(i);
			if (item.isFolder()) {
				View button = getButton(item);
				// The tag uses the index in the full list, not among buttons, so folders at
				// positions 0 and 3 get tab0 and tab3.
				button.setTag("tab" + i);

				root.addView(button);
			}
		}
	}

	private View getButton(final EngelView item) {
		String imgPath = "icons/" + item.getIconName();
		String text = item.getText();
		// An unparseable colour throws IllegalArgumentException, which onCreateView does not
		// catch.
		int bgColor = Color.parseColor(item.getBgColor());

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout view = new LinearLayout(getActivity());
		// Inflating into the new LinearLayout attaches the layout and returns that wrapper, so the
		// wrapper is what gets added to the menu.
		View button = inflater.inflate(R.layout.button_small_menu, view);
		LinearLayout main = (LinearLayout) button
				.findViewById(R.id.ly_button_small_root);
		main.setBackgroundColor(bgColor);

		SmartImageView img = (SmartImageView) button
				.findViewById(R.id.img_button_small_icon);
		TextView txt = (TextView) button
				.findViewById(R.id.img_button_small_title);

		// Passes the remote URL built from HOST, IMG and the icon name together with the icons/
		// path.
		img.setImageUrl(EngelApi.HOST.toString()+EngelApi.IMG.toString()+"/"+item.getIconName(), imgPath);
		txt.setText(text);

		ViewGroup.LayoutParams params = main.getLayoutParams();
		// On a 1280x800 display this gives a button 176 pixels high and 294 wide.
		params.height = (int) (screenSize.y * .22);
		params.width = (int) (screenSize.x * .23);
		main.setLayoutParams(params);

		// The listener sits on the inner root, so the animation plays on that view, not the
		// wrapper.
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.view_span);
				v.startAnimation(animation);
				mCallback.onMenuSmallItemClicked(item);
			}
		});

		return button;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * The host activity receives the EngelView of the tapped button.
	 */
	public interface MenuSmallInterface {
		public void onMenuSmallItemClicked(EngelView item);
	}
}
