/*
 * Gives each test a fresh temporary folder, served over HTTP by StubServer. The JVM's HTTP proxy
 * settings point at that server, so the app's plain-HTTP requests to any host reach it. The
 * helpers write files to be served, pump the main looper until background work has delivered its
 * result, and find grid tiles by title. They also read the intents the app started and register
 * fake launchable apps.
 */
package com.lanvatec.engeldroidtab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.lanvatec.utils.EngelDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;

/** Starts the stand-in server of stubs/server on a data folder that each test fills. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; the real port is read back below.
		server = StubServer.start(0, data.getRoot());
		// These properties route java.net URL connections for http URLs through the proxy. https
		// URLs use separate https.proxy properties and are not routed here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected File serve(String path, String content) throws Exception {
		File f = new File(data.getRoot(), path);
		// Creating parent folders lets paths such as "apk/com.example.calc.apk" be served.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected File serveSample(String path) throws Exception {
		// The sample is read relative to the working directory, which must be the project root.
		return serve(path, new String(Files.readAllBytes(new File("stubs/server/data", path).toPath()), StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the background work the condition waits for has come back. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This allows at most 500 rounds of 20 ms sleep, about 10 seconds. Each round first runs
		// pending main-thread work, such as an AsyncTask's onPostExecute.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		// After the loop, a final check fails the test with "timed out" if the condition still
		// isn't met.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Starts the main screen and waits until its menu download has ended without a new menu. */
	protected static EngelTabMain2 startMain() throws InterruptedException {
		final EngelTabMain2 a = Robolectric.buildActivity(EngelTabMain2.class).setup().get();
		waitFor(() -> downloadEnded(a));
		return a;
	}

	protected static boolean downloadEnded(EngelTabMain2 a) {
		try {
			// Reads the private dTask field of the activity's downloader by reflection. A null
			// task means no download was started.
			Field task = EngelDownloader.class.getDeclaredField("dTask");
			task.setAccessible(true);
			AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) task.get(a.bgDownload);
			return t == null || t.getStatus() == AsyncTask.Status.FINISHED;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static View tile(Activity a, String text) {
		GridLayout grid = a.findViewById(R.id.ly_menu_actions);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			// Grid children without a flipper, such as the ad tile, are skipped. The flipper is
			// returned because it is the view that takes the click.
			if (v.findViewById(R.id.ly_button_flipper) != null
					&& text.equals(((TextView) v.findViewById(R.id.txt_menu_button)).getText().toString()))
				return v.findViewById(R.id.ly_button_flipper);
		}
		return null;
	}

	protected static Intent nextStarted() {
		// Each call takes the next recorded activity intent from the queue, or null when none is
		// left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static void installApp(String pkg) {
		// Registers a Main activity with a MAIN/LAUNCHER filter, so the package manager finds a
		// launch intent for the package.
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
