/*
 * Checks the folder panel built from the bundled menu. Clicking a folder tile opens its
 * AppFragment on the secondary sliding menu. The small menu switches between folder fragments
 * found by tag, hiding the other one. Panel tiles open URLs, reload the grid for a subfolder, and
 * download an app with tile progress. Back closes the panel without leaving.
 */
package com.lanvatec.engeldroidtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FolderTest extends AppTestBase {

	/**
	 * Reads the title of every small tile, in order. Each child must contain the small title view.
	 */
	private static List<String> tiles(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++)
			texts.add(((TextView) group.getChildAt(i).findViewById(R.id.img_button_small_title)).getText().toString());
		return texts;
	}

	private static View panelTile(Fragment panel, String text) {
		ViewGroup grid = panel.getView().findViewById(R.id.ly_app_grid);
		// For an absent title, indexOf gives -1 and getChildAt returns null, so the following
		// click throws NullPointerException.
		return grid.getChildAt(tiles(grid).indexOf(text));
	}

	private static Fragment openFolder(EngelTabMain2 a, String text) {
		tile(a, text).performClick();
		// Idling commits the pending fragment transaction, so appFragment and its view exist
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		return a.appFragment;
	}

	@Test
	public void folderOpensThePanelAndTheSmallMenuSwitchesFolders() throws Exception {
		EngelTabMain2 a = startMain();
		Fragment games = openFolder(a, "Games");
		assertSame(games, a.getFragmentManager().findFragmentByTag("games"));
		assertTrue(a.getSlidingMenu().isSecondaryMenuShowing());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ly_menu_loading).getVisibility());
		// In the bundled menu, the Games folder holds Chess and the subfolder More.
		assertEquals("[Chess, More]", tiles((ViewGroup) games.getView().findViewById(R.id.ly_app_grid)).toString());
		ViewGroup small = a.findViewById(R.id.ly_menusmall_scroll);
		assertNotNull(small);
		assertEquals("[Games, Tools]", tiles(small).toString());

		// The second small tile is Tools. Opening it must hide Games and make Tools the current
		// panel.
		small.getChildAt(1).findViewById(R.id.ly_button_small_root).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment tools = a.getFragmentManager().findFragmentByTag("tools");
		assertSame(tools, a.appFragment);
		assertTrue(games.isHidden());
		assertEquals("[Calculator, Docs]", tiles((ViewGroup) tools.getView().findViewById(R.id.ly_app_grid)).toString());
		small.getChildAt(0).findViewById(R.id.ly_button_small_root).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Switching back shows the same Games instance again rather than building a new one.
		assertSame(games, a.appFragment);
		assertFalse(games.isHidden());
	}

	@Test
	public void panelOpensUrlsLoadsSubfoldersAndInstallsWithProgress() throws Exception {
		serve("apk/com.example.calc.apk", "calc apk");
		EngelTabMain2 a = startMain();
		Fragment games = openFolder(a, "Games");
		// More is a subfolder. The same panel's grid is reloaded at once with Tools' items, with
		// no looper idle needed.
		panelTile(games, "More").performClick();
		assertEquals("[Calculator, Docs]", tiles((ViewGroup) games.getView().findViewById(R.id.ly_app_grid)).toString());
		panelTile(games, "Docs").performClick();
		assertEquals("http://docs.example.com", nextStarted().getDataString());

		final View calc = panelTile(games, "Calculator");
		calc.performClick();
		// The bar shows right after the click. GONE then marks the end of the download, and the
		// install intent must point at the copy saved in the files folder.
		assertEquals(View.VISIBLE, calc.findViewById(R.id.pb_button_small_progress).getVisibility());
		waitFor(() -> calc.findViewById(R.id.pb_button_small_progress).getVisibility() == View.GONE);
		Intent install = nextStarted();
		assertEquals(new File(a.getFilesDir(), "com.example.calc.apk").getPath(), install.getData().getPath());
	}

	@Test
	public void backClosesThePanelAndRestoresTheMenu() throws Exception {
		installApp("com.example.notes");
		EngelTabMain2 a = startMain();
		openFolder(a, "Games");
		// an app used meanwhile shows in the recent apps once the panel is closed
		tile(a, "Notes").performClick();
		// Back is sent as a full down and up pair, as the activity sees it from the key.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.getSlidingMenu().isMenuShowing());
		assertFalse(a.isFinishing());
		// Closing the panel removes the small menu from the layout and refreshes the recent-app
		// slots.
		assertEquals(null, a.findViewById(R.id.ly_menusmall_scroll));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_recent_1).getVisibility());
	}
}
