/*
 * Exercises the update service against packages faked into Robolectric's package manager and
 * upgrade lists served over HTTP. A @Before step gives each test a connected Wi-Fi network first.
 * Most tests also install com.android.engelinstaller, since without it the service stops itself.
 * The tests then drive the main looper: idle runs the work that is due now, and idleFor moves the
 * clock ahead to reach scheduled checks. Results are read from started activities and services,
 * notifications, the service's upManager.upgrades list and the Analytics log tag the Tracker stub
 * writes to.
 */
package com.lanvatec.engeldroidtab.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.lanvatec.engeldroidtab.AppTestBase;
import com.lanvatec.engeldroidtab.EngelTabMain2;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UpdateServiceTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registers a package with only a name and a versionName, so the package manager reports it as
	 * installed at that version.
	 */
	private void install(String pkg, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Runs before every test, so each one starts on a connected Wi-Fi network unless it changes
	 * that itself.
	 */
	@Before
	public void onWifi() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Builds a one-item upgrade list. For example, upgrade("com.example.old", "0") names
	 * com.example.old.apk at version 0, which the first test expects to end in an uninstall
	 * request.
	 */
	private static String upgrade(String pkg, String version) {
		return "<items><item><id>1</id><package_name>" + pkg + "</package_name><version>" + version
				+ "</version><apk>" + pkg + ".apk</apk></item></items>";
	}

	@Test
	public void upgradeIsDownloadedInstalledAndTheNextCheckComesIn4Hours() throws Exception {
		install("com.android.engelinstaller", "1");
		install("com.example.chess", "1.0");
		install("com.example.old", "1.0");
		serveSample("upgrades.xml");
		serveSample("apk/com.example.chess.apk");
		// startCommand(0, 1) delivers a start with no flags and start id 1.
		Robolectric.buildService(EngelUpdateService.class).create().startCommand(0, 1);
		// The install request is awaited by polling rather than by a single idle.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = nextStarted();
		// The install intent carries the vnd.engel MIME type and points at the apk downloaded into
		// the app's files directory.
		assertEquals("application/vnd.engel.package-archive", install.getType());
		File apk = new File(app.getFilesDir(), "com.example.chess.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(apk.exists());

		// The list is replaced before the broadcast, so the next check sees only com.example.old,
		// marked version 0.
		serve("upgrades.xml", upgrade("com.example.old", "0"));
		// Announcing chess as replaced must post notification 1, titled Update installed, and
		// delete the downloaded apk.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.chess")));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification installed = shadowOf(nm).getNotification(1);
		assertEquals("Update installed", shadowOf(installed).getContentTitle().toString());
		assertFalse(apk.exists());

		// nothing is left, so the next check comes 4 hours later; version "0" asks to uninstall
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		Intent uninstall = nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// ACTION_DELETE with a package: URI is Android's request to uninstall that package.
		assertEquals("package:com.example.old", uninstall.getDataString());
	}

	@Test
	public void doUpdateChecksAtOnceAndSameVersionsAreSkipped() throws Exception {
		install("com.android.engelinstaller", "1");
		install("com.example.chess", "2.0");
		serveSample("upgrades.xml");
		serveSample("apk/com.example.chess.apk");
		// create alone, with no start command, must already run a check. The installed 2.0 is
		// expected to match the served entry, so the list stays empty and nothing is started.
		EngelUpdateService service = Robolectric.buildService(EngelUpdateService.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.upManager.upgrades.isEmpty());
		assertNull(nextStarted());

		// Reinstalling chess at 1.0 makes it out of date, and DO_UPDATE sent to the bound
		// Messenger must start a check at once instead of waiting for the schedule.
		install("com.example.chess", "1.0");
		new Messenger(service.onBind(new Intent())).send(Message.obtain(null, EngelUpdateService.DO_UPDATE));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("application/vnd.engel.package-archive", nextStarted().getType());
	}

	@Test
	public void aDestroyedServiceChecksNoMore() throws Exception {
		install("com.android.engelinstaller", "1");
		install("com.example.chess", "1.0");
		ServiceController<EngelUpdateService> controller = Robolectric.buildService(EngelUpdateService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		// The service is destroyed before the list is served and before four hours pass; an empty
		// list afterwards shows that no scheduled check ran.
		controller.destroy();
		serveSample("upgrades.xml");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
		assertTrue(controller.get().upManager.upgrades.isEmpty());
	}

	@Test
	public void offWifiWithoutAMobileNetworkNothingIsChecked() throws Exception {
		install("com.android.engelinstaller", "1");
		install("com.example.chess", "1.0");
		serveSample("upgrades.xml");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi disconnected and no mobile network info, the new service must skip its check
		// even though an upgrade is served.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		EngelUpdateService service = Robolectric.buildService(EngelUpdateService.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.upManager.upgrades.isEmpty());
	}

	@Test
	public void withoutTheEngelInstallerTheServiceIsStopped() throws Exception {
		// No Engel installer package is installed here, so a start command must make the service
		// stop itself.
		EngelUpdateService service = Robolectric.buildService(EngelUpdateService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The update service is faked as running, and starting the main screen without the
		// installer must stop it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, EngelUpdateService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		startMain();
		assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void bootStartsTheUpdateService() {
		// A boot broadcast must reach a manifest receiver that starts EngelUpdateService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EngelUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void replacedPackageCleansApksReportsAndRestartsTheApp() throws Exception {
		File apk = new File(app.getFilesDir(), "left.apk");
		assertTrue(apk.createNewFile());
		// Two running processes are faked: another app, and one with this package's name and the
		// test's own pid.
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.example.other";
		// the receiver runs in the app's own process, which is no running Engel
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo();
		self.processName = "com.lanvatec.engeldroidtab";
		self.pid = Process.myPid();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other, self));
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.lanvatec.engeldroidtab"));
		// Robolectric drops the data scheme of manifest filters, so the manifest's receiver is handed the broadcast
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(replaced);
		assertEquals(OnUpgradeReceiver.class, receivers.get(0).getClass());
		// onReceive is called directly with the application as context. It must delete leftover
		// apks, start EngelTabMain2 and log the event.
		receivers.get(0).onReceive(app, replaced);
		assertFalse(apk.exists());
		assertEquals(EngelTabMain2.class.getName(), nextStarted().getComponent().getClassName());
		// The expected line follows the Tracker stub's category/action/label/value format:
		// packet_downloaded, the broadcast action, this package and value 0.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals(
				"event packet_downloaded/android.intent.action.PACKAGE_REPLACED/com.lanvatec.engeldroidtab/0")));
	}
}
