/*
 * The start (mvn -q test -Pstart). This machine has no Android device, so Robolectric is the app's
 * host, and this class plays the host's part only: it starts the manifest's launcher activity, lets
 * time pass as a device would, brings up each screen the app starts, and prints each screen (its
 * activity name and the texts it shows) until a screen waits for the user. The server stand-in
 * (stubs.server.StubServer) answers the app's calls meanwhile. With -Dstart.granted=true the user
 * has already granted the camera and location permissions.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** How long a screen may stay without starting another before it counts as waiting for the user. */
	static final long WAIT_MS = 4000;

	@Test
	public void start() throws Exception {
		StubServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			if (Boolean.getBoolean("start.granted")) {
				shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			while (intent != null) {
				// Unlike a device, each intent builds a new activity. Earlier screens are never
				// paused or destroyed, and flags such as CLEAR_TOP change nothing.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity screen = Robolectric.buildActivity(type, intent).setup().get();
				intent = waitForNext(app, screen);
			}
		} finally {
			StubServer.stop();
		}
	}

	/** Lets the screen run, printing it and any dialog it shows; returns the next screen's intent, or null when none comes. */
	static Intent waitForNext(Application app, Activity screen) throws InterruptedException {
		AlertDialog shown = null;
		boolean printed = false;
		// A device has no such limit. Here a screen that starts nothing within WAIT_MS ends the
		// run.
		for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!printed) {
				System.out.println("== " + screen.getClass().getName() + texts(screen.getWindow().getDecorView()));
				printed = true;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != shown && dialog.isShowing()) {
				shown = dialog;
				System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			// An intent with no component is taken off the queue and skipped, where a device would
			// resolve it to some app.
			if (next != null && next.getComponent() != null) {
				return next;
			}
		}
		System.out.println("   (waits for the user)");
		return null;
	}

	static String texts(View root) {
		List<String> found = new ArrayList<>();
		collect(root, found);
		return found.isEmpty() ? "" : " " + found;
	}

	static void collect(View view, List<String> found) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
			found.add("page " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}
}
