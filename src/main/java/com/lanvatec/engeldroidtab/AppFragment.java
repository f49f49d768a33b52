/*
 * Fills a grid with one small tile per item of a folder, reading the menu XML from the app's files
 * folder and falling back to the bundled asset copy when that file can't be read. The host
 * activity must implement AppMenuInterface, because tile clicks and the end of view creation are
 * reported to it. Each tile is tagged with its item's id, so the progress methods can later find
 * that tile's progress bar. They do nothing when the view or the tile no longer exists.
 */
package com.lanvatec.engeldroidtab;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvatec.engelsmartimageview.SmartImageView;
import com.lanvatec.utils.BuildViewReader;
import com.lanvatec.utils.EngelApi;

import java.io.File;
import java.util.ArrayList;

/**
 * Folder panel: shows the items of the folder given as its "menu" argument. A folder's items are
 * those whose menu_name is the folder's launch option without its first five characters.
 */
public class AppFragment extends Fragment {
	AppMenuInterface mCallback;
	private View rootView;

	public interface AppMenuInterface {
		public void onAppItemClicked(EngelView item);
		public void onFolderViewCreated();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (AppMenuInterface) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.view_app_fragment, container, false);
		// The grid is filled here, before the view is returned, so rootView must already be
		// inflated. The folder arrives as the serialized "menu" argument.
		setLoadMenu((EngelView) getArguments().getSerializable("menu"));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCallback.onFolderViewCreated();
	}

	public void setLoadMenu(EngelView folder) {
		// Drops the first five characters of the launch option. For example, "abcdeTOOLS" gives
		// "TOOLS". A launch option shorter than five characters throws
		// StringIndexOutOfBoundsException.
		String menuName = folder.getLaunchOption().substring(5);
		BuildViewReader mReader;
		try {
			// Any exception here, such as a missing or unparsable file, switches to the asset
			// copy. If that fails too, the method returns and leaves the grid as it was.
			mReader = new BuildViewReader(new File(getActivity().getFilesDir()
					+ "/offlinemenu.xml"), menuName);
		} catch (Exception e) {
			try {
				mReader = new BuildViewReader(getActivity().getAssets().open("offlinemenu.xml"), menuName);
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}
		GridLayout root = (GridLayout) rootView.findViewById(R.id.ly_app_grid);
		// Clearing first lets a second call, such as opening a subfolder inside the panel, replace
		// the tiles instead of appending to them.
		root.removeAllViews();
		ArrayList<EngelView> list = mReader.getItems();
		for (int i = 0; i < list.size(); i++) {
			root.addView(getButton(root, list.get(i)));
		}
	}

	private View getButton(ViewGroup root, final EngelView item) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View button = inflater.inflate(R.layout.button_small_menu, root, false);
		// Color.parseColor throws IllegalArgumentException for a colour string it can't parse,
		// which aborts building the grid.
		button.setBackgroundColor(Color.parseColor(item.getBgColor()));
		// getProgressBar finds this tile again by looking up this same id with findViewWithTag.
		button.setTag(item.getId());
		SmartImageView img = (SmartImageView) button.findViewById(R.id.img_button_small_icon);
		img.setImageUrl(EngelApi.HOST.toString() + EngelApi.IMG.toString() + "/" + item.getIconName(),
				"icons/" + item.getIconName());
		((TextView) button.findViewById(R.id.img_button_small_title)).setText(item.getText());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onAppItemClicked(item);
			}
		});
		return button;
	}

	private ProgressBar getProgressBar(int id) {
		// getView() is null before the view is created and after it is destroyed. findViewWithTag
		// returns the first view whose tag equals the id.
		View button = getView() == null ? null : getView().findViewWithTag(id);
		return button == null ? null : (ProgressBar) button.findViewById(R.id.pb_button_small_progress);
	}

	public void startProgress(int id) {
		// Starting is just showing the bar at 0 percent.
		updateProgress(0, id);
	}

	public void updateProgress(int percent, int id) {
		ProgressBar pb = getProgressBar(id);
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(percent);
		}
	}

	public void stopProgress(int id) {
		ProgressBar pb = getProgressBar(id);
		// GONE hides the bar and also frees its space in the tile layout.
		if (pb != null)
			pb.setVisibility(View.GONE);
	}
}
