/*
 * RelativeLayout that carries a flip flag for other code to set and read; the flag does not change
 * layout or drawing here.
 */
package com.lanvatec.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MenuFrame extends RelativeLayout {
	
	private boolean isFlip = false;
	
	public MenuFrame(Context context) {
		super(context);
	}

	public MenuFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isFlip() {
		return isFlip;
	}

	public void setFlip(boolean isFlip) {
		this.isFlip = isFlip;
	}

}
