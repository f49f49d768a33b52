/*
 * Shows a settings screen whose preferences are inflated from the engel_menu_pref XML resource
 * when the fragment is created.
 */
package com.lanvatec.engeldroidtab;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class EngelPreferenceFragment extends PreferenceFragment{
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.engel_menu_pref);
	}
	
	
	
}
