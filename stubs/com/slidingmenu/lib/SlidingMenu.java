/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: the
 * content with a left menu and a right (secondary) menu that open over it, leaving the behind
 * offset of the content uncovered. The settings that only change the look are taken and not applied.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public interface CanvasTransformer {
		public void transformCanvas(Canvas canvas, float percentOpen);
	}

	public interface OnCloseListener {
		public void onClose();
	}

	public interface OnOpenedListener {
		public void onOpened();
	}

	private final FrameLayout mContent;
	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private int mBehindOffset;
	private OnCloseListener mCloseListener;
	private OnOpenedListener mOpenedListener;

	public SlidingMenu(Context context) {
		super(context);
		mContent = addFrame(Gravity.FILL);
		mMenu = addFrame(Gravity.LEFT);
		mSecondaryMenu = addFrame(Gravity.RIGHT);
	}

	private FrameLayout addFrame(int gravity) {
		FrameLayout frame = new FrameLayout(getContext());
		if (gravity != Gravity.FILL) {
			// a menu takes the touches over it and stays hidden until it is shown
			frame.setClickable(true);
			frame.setVisibility(View.GONE);
		}
		addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return frame;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		mMenu.getLayoutParams().width = menuWidth;
		mSecondaryMenu.getLayoutParams().width = menuWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private static void setView(FrameLayout frame, View v) {
		frame.removeAllViews();
		frame.addView(v);
	}

	public void setContent(View v) {
		setView(mContent, v);
	}

	public void setMenu(View v) {
		setView(mMenu, v);
	}

	public void setSecondaryMenu(int res) {
		setView(mSecondaryMenu, LayoutInflater.from(getContext()).inflate(res, mSecondaryMenu, false));
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int res) {
		setBehindOffset(getResources().getDimensionPixelSize(res));
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	private void open(FrameLayout menu, FrameLayout other) {
		other.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
		if (mOpenedListener != null)
			mOpenedListener.onOpened();
	}

	/**
	 * animate is ignored and the menu appears at once, where the SlidingMenu library slides it
	 * open when animate is true.
	 */
	public void showMenu(boolean animate) {
		open(mMenu, mSecondaryMenu);
	}

	public void showSecondaryMenu(boolean animate) {
		open(mSecondaryMenu, mMenu);
	}

	public void showContent() {
		if (!isMenuShowing())
			return;
		mMenu.setVisibility(View.GONE);
		mSecondaryMenu.setVisibility(View.GONE);
		if (mCloseListener != null)
			mCloseListener.onClose();
	}

	public boolean isMenuShowing() {
		return mMenu.getVisibility() == View.VISIBLE || isSecondaryMenuShowing();
	}

	public boolean isSecondaryMenuShowing() {
		return mSecondaryMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * The mode is ignored, so both menus can be shown whatever is set; in the library the mode
	 * decides which sides have a menu.
	 */
	public void setMode(int mode) {
	}

	public void setShadowWidthRes(int res) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
	}

	/**
	 * No drag ever opens a menu in this stub; in the library this touch mode sets where a drag on
	 * the content opens one.
	 */
	public void setTouchModeAbove(int mode) {
	}

	public void setTouchModeBehind(int mode) {
	}
}
