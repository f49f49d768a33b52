/*
 * Checks the main screen's own behaviour. Settings open in the left menu and write to the shared
 * preferences. The social images open their pages. Back first closes any open menu, then may ask
 * for a rating. A what's-new dialog shows once per version. Returning from the installer removes
 * downloaded APKs. When the package com.android.engelinstaller is installed, startup starts the
 * update service and crashes are described to analytics.
 */
package com.lanvatec.engeldroidtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.lanvatec.engeldroidtab.service.EngelUpdateService;
import com.lanvatec.utils.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTestBase {

	@Test
	public void settingsOpenOnTheLeftAndFeedTheApp() throws Exception {
		EngelTabMain2 a = startMain();
		a.findViewById(R.id.bt_menu_settings).performClick();
		assertTrue(a.getSlidingMenu().isMenuShowing());
		assertFalse(a.getSlidingMenu().isSecondaryMenuShowing());
		// Ticking the preference writes straight to the default preferences, where
		// Preference.readBoolean finds it.
		CheckBoxPreference skip = (CheckBoxPreference) ((PreferenceFragment) a.prefFragment).findPreference("hide_engel_info");
		skip.setChecked(true);
		assertTrue(Preference.readBoolean(a, "hide_engel_info", false));

		a.findViewById(R.id.img_follow_fb).performClick();
		assertEquals("fb://profile/000000000000000", nextStarted().getDataString());
		// without the Twitter app the web page opens
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With this check, startActivity throws for an intent that no activity resolves, instead
		// of recording it. Only the browser registered above accepts the https page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.img_follow_twitter).performClick();
		assertEquals("https://twitter.com/#!/exampleapp", nextStarted().getDataString());
	}

	@Test
	public void backWithAMenuOpenOnlyClosesIt() throws Exception {
		EngelTabMain2 a = startMain();
		// Opens the left settings menu directly instead of clicking its button.
		a.onSettingClicked();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// One Back only closes the menu; the activity keeps running.
		assertFalse(a.getSlidingMenu().isMenuShowing());
		assertFalse(a.isFinishing());
	}

	/** Presses Back on new main screens until the rate dialog shows (2 in 3). */
	private static EngelTabMain2 backUntilRateDialog() throws Exception {
		// If each try shows the dialog with probability 2/3, all 40 tries miss with probability
		// (1/3)^40, about 8e-20.
		for (int i = 0; i < 40; i++) {
			EngelTabMain2 a = startMain();
			// Resetting drops the what's-new dialog from startup, so only a dialog from this Back
			// is found.
			ShadowAlertDialog.reset();
			a.onBackPressed();
			// An activity that isn't finishing was held by the dialog, not closed.
			if (!a.isFinishing())
				return a;
		}
		throw new AssertionError("no rate dialog");
	}

	private static void press(int button) {
		// Clicks the button on the latest dialog, then idles so its handler's posted work has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateDialogOnBack() throws Exception {
		EngelTabMain2 a = backUntilRateDialog();
		assertEquals(a.getString(R.string.txt_dialog_vote), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Yes stores the vote and opens this app's market page.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Preference.readBoolean(a, "user_has_vote", false));
		assertEquals("market://details?id=com.lanvatec.engeldroidtab", nextStarted().getDataString());

		// once voted, Back leaves at once
		EngelTabMain2 b = startMain();
		ShadowAlertDialog.reset();
		b.onBackPressed();
		assertTrue(b.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notNowClosesAndNeverAlsoStoresTheVote() throws Exception {
		EngelTabMain2 a = backUntilRateDialog();
		// Not now finishes without storing the vote. Never finishes and stores it, so later Backs
		// leave at once.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		assertFalse(Preference.readBoolean(a, "user_has_vote", false));

		EngelTabMain2 b = backUntilRateDialog();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(b.isFinishing());
		assertTrue(Preference.readBoolean(b, "user_has_vote", false));
	}

	@Test
	public void whatsNewShowsOnceAVersion() throws Exception {
		EngelTabMain2 a = startMain();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// The first start shows the dialog and stores version "1.0". A second start with the same
		// stored version shows nothing.
		assertEquals(a.getString(R.string.txt_dialog_version_info), shadowOf(info).getMessage());
		assertEquals("1.0", Preference.readString(a, "version", ""));
		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void returnFromTheInstallerDeletesDownloadedApks() throws Exception {
		EngelTabMain2 a = startMain();
		File left = new File(a.getFilesDir(), "old.apk");
		assertTrue(left.createNewFile());
		// An install result deletes the APK files left in the files folder but keeps
		// offlinemenu.xml.
		a.onActivityResult(EngelTabMain2.REQUEST_INSTALL, 0, null);
		assertFalse(left.exists());
		assertTrue(new File(a.getFilesDir(), "offlinemenu.xml").exists());
	}

	@Test
	public void engelInstallerStartsTheUpdateServiceAndAnalyticsDescribesCrashes() throws Exception {
		// Registers a package with this name so the app sees it as installed at startup.
		PackageInfo installer = new PackageInfo();
		installer.packageName = "com.android.engelinstaller";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installer);
		final List<Throwable> handed = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		ShadowLog.clear();
		startMain();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(EngelUpdateService.class.getName(), service.getComponent().getClassName());
		// In these tests, analytics calls are written to the log under the tag "Analytics".
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("event isFromEngel/si/")));

		Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(reporter instanceof ExceptionReporter);
		// AnalyticsExceptionParser walks to the root cause, so the description starts with the
		// IllegalStateException and its first stack frame, not the wrapper.
		RuntimeException crash = new RuntimeException("wrapper", new IllegalStateException("broken"));
		reporter.uncaughtException(Thread.currentThread(), crash);
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(
				l -> l.msg.startsWith("exception java.lang.IllegalStateException: broken at ")));
		assertEquals(crash, handed.get(0));
	}
}
