/*
 * Runs the whole app in one Robolectric test: a local HTTP server is made the JVM's HTTP proxy,
 * then each activity the app starts is built in turn until none follows. The last one is treated
 * as the final screen. The server must be in place before the first activity is set up, because
 * the screens load their data while they start.
 */
package com.lanvatec.engeldroidtab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The start: `mvn -q test -Dtest=Start`. Serves stubs/server/data, launches the manifest's
 * launcher activity on a landscape tablet screen, follows the activities the app starts, then
 * prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 is passed, and the port actually bound is read back from the server's address
		// below.
		HttpServer server = StubServer.start(0, new File("stubs/server/data"));
		// With http.proxyHost and http.proxyPort set, the JDK's plain http connections go to the
		// stub server whatever host their URL names; https traffic is not covered by these two
		// properties.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Application app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity shown = null;
		// Each pass sets up the started activity, lets its posted work settle, then takes the next
		// intent the app started. Intents without a component, or for another package such as a
		// browser view, are skipped, and the loop ends when none is left.
		while (next != null) {
			// Class.forName throws if the component names a class that is not on the test
			// classpath.
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(screen, next).setup().get();
			runUntilQuiet();
			next = shadowOf(app).getNextStartedActivity();
			while (next != null && (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())))
				next = shadowOf(app).getNextStartedActivity();
		}
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode lets draw
		// put real pixels into it.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect here.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
		server.stop(0);
	}

	/** Runs the main looper until the app's background work has stopped posting to it for a second. */
	private static void runUntilQuiet() throws InterruptedException {
		// quiet counts rounds in a row that began with an idle looper; twenty of them at 50 ms
		// each is about one second. round caps the wait at 400 rounds, about 20 seconds, so a
		// screen that keeps posting cannot stall the start.
		for (int quiet = 0, round = 0; quiet < 20 && round < 400; round++) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * A view that is not VISIBLE is skipped together with its whole subtree, so texts that are
	 * INVISIBLE or GONE are not printed; the walk goes depth first in child order.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
