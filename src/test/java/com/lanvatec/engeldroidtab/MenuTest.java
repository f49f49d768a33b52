/*
 * Checks the main grid. The bundled menu is copied to the files folder and shown as six tiles.
 * Tiles flip to show info, and an unreadable menu file falls back to the assets. Icons come from
 * the server or a default, and a downloaded menu with a new hash rebuilds the grid. A matching
 * hash or no network keeps it. Ads are stored, tile launches are counted for the recent slots, and
 * a missing app is downloaded or sent to the store.
 */
package com.lanvatec.engeldroidtab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatec.utils.CommonApps;
import com.lanvatec.utils.EngelCommonDB;
import com.lanvatec.utils.Preference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

public class MenuTest extends AppTestBase {
	/**
	 * The application context exists before any activity, so tests use it to seed preferences,
	 * files and the database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static String text(View tile, int id) {
		return ((TextView) tile.findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsTheBundledMenuAndFlipsTiles() throws Exception {
		EngelTabMain2 a = startMain();
		File copy = new File(a.getFilesDir(), "offlinemenu.xml");
		InputStream raw = a.getResources().openRawResource(R.raw.offlinemenu);
		// On first start, the raw resource is copied byte for byte to the files folder.
		assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));

		GridLayout grid = a.findViewById(R.id.ly_menu_actions);
		assertEquals(6, grid.getChildCount());
		View notes = tile(a, "Notes");
		assertEquals("Write and keep your notes", text(notes, R.id.txt_menu_button_info));
		// Notes' background colour is opaque ARGB 0xFF1E88E5, that is red 0x1E, green 0x88, blue
		// 0xE5.
		assertEquals(0xFF1E88E5, ((ColorDrawable) notes.findViewById(R.id.ly_button_root).getBackground()).getColor());
		assertEquals(View.VISIBLE, notes.findViewById(R.id.img_button_isnew).getVisibility());
		assertEquals(View.INVISIBLE, tile(a, "Web").findViewById(R.id.img_button_isnew).getVisibility());
		// 9 spans make five columns: Notes, Web, Games and Tools fill the first row, News and Offers the second
		View tools = grid.getChildAt(3), news = grid.getChildAt(4), offers = grid.getChildAt(5);
		// A tile whose top lies above the first tile's bottom sits in the first row.
		assertTrue(tools.getTop() < grid.getChildAt(0).getBottom());
		assertTrue(news.getTop() >= tools.getBottom());
		assertTrue(offers.getTop() < news.getBottom() && offers.getLeft() >= news.getRight());
		assertEquals(grid.getChildAt(0).getLeft(), news.getLeft());

		notes.findViewById(R.id.img_button_info).performClick();
		// Idling one second covers the 500 ms flip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, notes.findViewById(R.id.ly_button_root).getVisibility());
		assertEquals(View.VISIBLE, notes.findViewById(R.id.ly_container_info_app).getVisibility());
		// A click on the grid turns the flipped tile back.
		grid.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, notes.findViewById(R.id.ly_button_root).getVisibility());
		assertEquals(View.GONE, notes.findViewById(R.id.ly_container_info_app).getVisibility());
	}

	@Test
	public void unreadableMenuFallsBackToAssetsAndIconsComeFromTheServer() throws Exception {
		// Text that is not XML in the files copy makes the app read the bundled asset instead, and
		// the grid still gets six tiles.
		Files.write(new File(app.getFilesDir(), "offlinemenu.xml").toPath(), "not xml".getBytes());
		File icon = new File(data.getRoot(), "imgtab/notes.png");
		icon.getParentFile().mkdirs();
		// Only the Notes icon is served, as a 10-pixel PNG. Web's 48-pixel width therefore comes
		// from an image the app has without the server.
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", icon);
		EngelTabMain2 a = startMain();
		assertEquals(6, ((GridLayout) a.findViewById(R.id.ly_menu_actions)).getChildCount());
		final ImageView notes = tile(a, "Notes").findViewById(R.id.img_menu_button);
		final ImageView web = tile(a, "Web").findViewById(R.id.img_menu_button);
		waitFor(() -> notes.getDrawable() != null && web.getDrawable() != null);
		assertEquals(10, ((BitmapDrawable) notes.getDrawable()).getBitmap().getWidth());
		assertEquals(48, ((BitmapDrawable) web.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void downloadedMenuWithANewHashRebuildsTheGrid() throws Exception {
		// no ad is served: the failed ad request does not stop the new menu
		serveSample("offlinemenu.xml");
		EngelTabMain2 a = startMain();
		// Idling runs the main-thread work that replaces the grid after the download.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(tile(a, "Browser"));
		assertNull(tile(a, "Web"));
		// The stored hash is the lowercase hex SHA-1 of the saved menu file.
		assertEquals(sha1(new File(a.getFilesDir(), "offlinemenu.xml")), Preference.readString(a, "menu_hash", ""));
	}

	private static String sha1(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits. A byte of -1 prints as "ff", because %x
		// formats a Byte as unsigned.
		for (byte b : MessageDigest.getInstance("SHA1").digest(Files.readAllBytes(f.toPath())))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	public void sameHashOrNoNetworkKeepsTheGridAndHidesTheOverlay() throws Exception {
		File menu = serveSample("offlinemenu.xml");
		serveSample("ad.xml");
		// Storing the served file's hash in advance makes the download find an unchanged menu, so
		// the grid fragment is kept.
		Preference.writeString(app, "menu_hash", sha1(menu));
		EngelTabMain2 a = startMain();
		Fragment first = a.menuFragment;
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, a.menuFragment);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ly_menu_loading).getVisibility());
		String tip = ((TextView) a.findViewById(R.id.txt_tool_tip)).getText().toString();
		// The loading overlay shows one of the tips from the array.
		assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.txt_tips_array)).contains(tip));

		// A null active network makes the app treat itself as offline. Deleting the files copy
		// makes the grid come from the bundled menu again.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new File(a.getFilesDir(), "offlinemenu.xml").delete();
		EngelTabMain2 offline = startMain();
		assertNotNull(tile(offline, "Web"));
		assertEquals(View.INVISIBLE, offline.findViewById(R.id.ly_menu_loading).getVisibility());
	}

	@Test
	public void newAdIsStoredAndRefreshesItsTile() throws Exception {
		serveSample("ad.xml");
		final EngelTabMain2 a = startMain();
		// The ad tile is the grid child tagged "ad".
		final View ad = a.findViewById(R.id.ly_menu_actions).findViewWithTag("ad");
		// Waits until the ad download has refreshed the title. Version 2 and the icon name must
		// also be stored.
		waitFor(() -> text(ad, R.id.txt_special_button_title).equals("Summer sale"));
		assertEquals(2, Preference.readInteger(a, "ad_version", 0));
		assertEquals("offer.png", Preference.readString(a, "ad_icon", ""));
		ad.performClick();
		assertEquals("http://www.example.com/sale", nextStarted().getDataString());

		// a long stored title is cut when the tile is built
		Preference.writeString(app, "ad_title", "Promotions");
		EngelTabMain2 b = startMain();
		// "Promotions" has 10 characters. The tile shows its first six followed by "..".
		assertEquals("Promot..", text(b.findViewById(R.id.ly_menu_actions).findViewWithTag("ad"), R.id.txt_special_button_title));
	}

	@Test
	public void tilesOpenUrlsAndAppsAndCountThem() throws Exception {
		installApp("com.example.notes");
		EngelTabMain2 a = startMain();
		tile(a, "Web").performClick();
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.com", web.getDataString());
		tile(a, "Notes").performClick();
		assertEquals("com.example.notes", nextStarted().getComponent().getPackageName());
		// A second Notes launch gives Notes 2 uses against Web's 1, which sets the order checked
		// below.
		tile(a, "Notes").performClick();

		EngelCommonDB db = new EngelCommonDB(a);
		db.open();
		List<CommonApps> used = db.getMostUsedApps("6");
		db.close();
		assertEquals("com.example.notes", used.get(0).getPackage());
		// A URL tile is counted under its host name.
		assertEquals("www.example.com", used.get(1).getPackage());
	}

	@Test
	public void recentAppsLaunchAndAreRemovedByALongPress() throws Exception {
		installApp("com.example.notes");
		EngelCommonDB db = new EngelCommonDB(app);
		db.open();
		// The uninstalled package has more uses than Notes. Startup removes it from the database,
		// which leaves Notes as the only recent slot.
		db.updateCommonApps("com.example.gone", "notes.png");
		db.updateCommonApps("com.example.gone", "notes.png");
		db.updateCommonApps("com.example.notes", "notes.png");
		db.close();
		EngelTabMain2 a = startMain();
		View slot = a.findViewById(R.id.img_recent_1);
		assertEquals(View.VISIBLE, slot.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.img_recent_2).getVisibility());
		db.open();
		assertFalse(db.hasPackage("com.example.gone"));
		db.close();

		slot.performClick();
		assertEquals("com.example.notes", nextStarted().getComponent().getPackageName());
		// A long press deletes the app from the database and hides the slot once its animation has
		// run.
		slot.performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, slot.getVisibility());
		db.open();
		assertFalse(db.hasPackage("com.example.notes"));
		db.close();
	}

	@Test
	public void missingAppIsDownloadedAndHandedToTheInstaller() throws Exception {
		// The APK is served at apk/<package>.apk. A progress dialog shows until the download ends.
		serve("apk/com.example.notes.apk", "apk bytes");
		EngelTabMain2 a = startMain();
		tile(a, "Notes").performClick();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
		Intent install = nextStarted();
		// This is the MIME type of an Android package. The file is the downloaded copy in the
		// files folder.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(a.getFilesDir(), "com.example.notes.apk"), apk);
		assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void serverWithoutTheApkOpensTheStorePage() throws Exception {
		// No APK is served here, so the failed download leads to the app's market page.
		EngelTabMain2 a = startMain();
		tile(a, "Notes").performClick();
		waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
		assertEquals("market://details?id=com.example.notes", nextStarted().getDataString());
	}
}
