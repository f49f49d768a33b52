/*
 * Launcher screen that goes straight to EngelTabMain2 when the stored hide_engel_info flag is
 * true, and otherwise shows an info view with a checkbox and a button. Ticking the checkbox stores
 * the flag at once, so later launches skip the info; the button shows a loading view and opens
 * EngelTabMain2.
 */
package com.lanvatec.engeldroidtab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanvatec.utils.Preference;

public class EngelTabMain extends Activity implements
CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	/**
	 * Set only when the info view is built, which is also the only path that registers the click
	 * listener using it.
	 */
	View lv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_launcher);
		
		if(Preference.readBoolean(getApplicationContext(), "hide_engel_info", false)){
			startActivity(new Intent(this, EngelTabMain2.class));
		}else{
		
			lv = findViewById(R.id.ly_engel_info_loading);
			
			CheckBox cb = (CheckBox)findViewById(R.id.cb_engel_info);
			cb.setOnCheckedChangeListener(this);
			
			Button b = (Button)findViewById(R.id.bt_engel_info);
			b.setOnClickListener(this);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause removes this screen once the next activity covers it.
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Preference.writeBoolean(getApplicationContext(), "hide_engel_info", isChecked);
	}

	@Override
	public void onClick(View v) {
		lv.setVisibility(View.VISIBLE);
		startActivity(new Intent(this, EngelTabMain2.class));
	}
}
