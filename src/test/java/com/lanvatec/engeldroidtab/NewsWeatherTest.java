/*
 * Drives the main screen's news tile and weather corner under Robolectric, with sample data served
 * before the screen is started. The news test waits for the first headline in the tile's switcher,
 * clicks it, then moves the main looper's clock five seconds and expects the next headline and its
 * own link. The weather tests type a city into the dialog found by its fragment tag and press its
 * positive button. They then check the stored preference, the label text and the icon, and that a
 * long press empties both and brings the dialog back.
 */
package com.lanvatec.engeldroidtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lanvatec.utils.Preference;

import java.time.Duration;

import org.junit.Test;

public class NewsWeatherTest extends AppTestBase {

	@Test
	public void newsTileCyclesHeadlinesAndOpensTheOneShown() throws Exception {
		serveSample("rss.xml");
		EngelTabMain2 a = startMain();
		final View news = a.findViewById(R.id.ly_menu_actions).findViewWithTag("rss");
		final TextSwitcher sw = news.findViewById(R.id.sw_text_special_button);
		// The first click is made only once the first headline is in the switcher, since the link
		// checked next must belong to the headline on show.
		waitFor(() -> shown(sw, "Tablets sell more than ever"));
		news.performClick();
		assertEquals("http://news.example.com/tablets", nextStarted().getDataString());
		// Five seconds of main-looper time must move the switcher on to the second headline, and
		// the second click must follow that change and open the weekend story.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shown(sw, "Sunny weekend ahead"));
		news.performClick();
		assertEquals("http://news.example.com/weekend", nextStarted().getDataString());
	}

	/**
	 * A TextSwitcher holds two TextViews and swaps between them, so the text counts as shown if
	 * any child holds it, whether that child is in front or not.
	 */
	private static boolean shown(TextSwitcher sw, String text) {
		for (int i = 0; i < sw.getChildCount(); i++)
			if (text.equals(((TextView) sw.getChildAt(i)).getText().toString()))
				return true;
		return false;
	}

	private static DialogFragment cityDialog(EngelTabMain2 a) {
		// The looper is idled first so that a pending fragment transaction has run; the lookup
		// gives null if no fragment was added under dialog_weather.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog_weather");
	}

	private static void answer(DialogFragment dialog, String city) {
		AlertDialog d = (AlertDialog) dialog.getDialog();
		((EditText) d.findViewById(android.R.id.custom).findViewById(R.id.edit_city)).setText(city);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button posted, so the caller sees the stored city at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void weatherAsksForTheCityShowsItAndResetsOnALongPress() throws Exception {
		serveSample("forecast/madrid.xml");
		EngelTabMain2 a = startMain();
		final TextView txt = a.findViewById(R.id.txt_menu_forecast);
		ImageView img = a.findViewById(R.id.img_menu_forecast);
		assertEquals(a.getString(R.string.txt_menu_forecast_empty), txt.getText().toString());
		txt.performClick();
		answer(cityDialog(a), "Madrid");
		assertEquals("Madrid", Preference.readString(a, "forecast_city", ""));
		waitFor(() -> txt.getText().toString().equals("Madrid 24 C\u00ba"));
		assertNotNull(img.getDrawable());
		txt.performClick();
		assertEquals("http://www.example.com/weather/madrid", nextStarted().getDataString());

		// performLongClick returns true only when a listener handled the long click, so this also
		// checks that one is set.
		assertTrue(txt.performLongClick());
		assertEquals(a.getString(R.string.txt_menu_forecast_empty), txt.getText().toString());
		// getCreatedFromResId tells which resource the drawable was made from, here the na image
		// that stands for no forecast.
		assertEquals(R.drawable.na, shadowOf(img.getDrawable()).getCreatedFromResId());
		assertNotNull(cityDialog(a));
	}

	@Test
	public void unknownCityShowsNotFound() throws Exception {
		EngelTabMain2 a = startMain();
		final TextView txt = a.findViewById(R.id.txt_menu_forecast);
		txt.performClick();
		answer(cityDialog(a), "Atlantis");
		waitFor(() -> txt.getText().toString().equals(a.getString(R.string.txt_menu_forecast_notfound)));
		assertEquals(R.drawable.na, shadowOf(((ImageView) a.findViewById(R.id.img_menu_forecast)).getDrawable()).getCreatedFromResId());
	}
}
