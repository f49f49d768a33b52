/*
 * Checks the welcome activity. Ticking its checkbox must store hide_engel_info at once, its button
 * must show the loading layout and start EngelTabMain2, and pausing must finish it. A second
 * launch, with the choice stored, must start the main screen without waiting for any input.
 */
package com.lanvatec.engeldroidtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import com.lanvatec.utils.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WelcomeTest extends AppTestBase {

	@Test
	public void welcomeStoresTheChoiceAndOpensTheMainScreen() {
		ActivityController<EngelTabMain> c = Robolectric.buildActivity(EngelTabMain.class).setup();
		EngelTabMain a = c.get();
		((CheckBox) a.findViewById(R.id.cb_engel_info)).setChecked(true);
		assertTrue(Preference.readBoolean(a, "hide_engel_info", false));

		a.findViewById(R.id.bt_engel_info).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ly_engel_info_loading).getVisibility());
		assertEquals(EngelTabMain2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Finishing is expected by the time the activity pauses, not on the click that started the
		// next screen.
		c.pause();
		assertTrue(a.isFinishing());

		// the stored choice skips the welcome screen
		EngelTabMain b = Robolectric.buildActivity(EngelTabMain.class).setup().get();
		assertEquals(EngelTabMain2.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}
}
