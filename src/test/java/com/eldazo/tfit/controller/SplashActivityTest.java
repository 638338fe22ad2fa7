/*
 * Starts the splash screen under Robolectric and follows what it launches. The tests cover
 * first-start table creation and routing to survey, guide or home, the popup page under the
 * Chinese locale with its JavaScript bridge, and the store-version check against StubServer. The
 * splash works through timers and other threads, so nextScreen and splashWithPopup sleep in real
 * time and idle the main looper until the awaited effect appears. Each getNextStartedActivity call
 * removes the intent it returns, so a later check sees only newer starts.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.scanlog.BlockUtils;
import app.scanner.db.ScannerDbHelper;
import app.ui.timer.SplashNavigationTask;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;
import web.bridge.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Idles the main looper until the splash's timers have started the next screen (at most 10 s). */
	private Intent nextScreen() throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			// Real sleeps give the timer threads time to post their work. idle alone runs only
			// what is already queued on the looper.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void firstStartMakesTheTablesThenRoutesByUser() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// This is checked straight after setup with no idling, so the flag and tables must be
		// created while the activity starts, not later on a timer.
		assertEquals("Y", BlockUtils.getString(app, "isDatabaseCreate", "N"));
		// sqlite_master lists tables and indexes alike, so a count of 2 means both the DOT_INFO
		// table and its index exist.
		Cursor tables = new ScannerDbHelper(app).getReadableDatabase().rawQuery(
				"SELECT name FROM sqlite_master WHERE name IN (?, ?)", new String[] { "DOT_INFO", "IDX_DOT_INFO_DOT_ID" });
		assertEquals(2, tables.getCount());
		tables.close();

		// a first user goes to the survey, one who answered it to the guide, a returning user home
		assertEquals(SurveyActivity.class.getName(), nextScreen().getComponent().getClassName());
		BlockUtils.putString(app, "userGender", "F");
		BlockUtils.putString(app, "userAge", "20");
		// Running the task directly repeats the routing decision with the newly stored answers,
		// without waiting for the splash timer again.
		new SplashNavigationTask(splash).run();
		assertEquals(AppGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		BlockUtils.putBoolean(app, "FirstAppUser", false);
		new SplashNavigationTask(splash).run();
		assertEquals(CustomMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The splash once its popup page has been asked for. */
	private static SplashActivity splashWithPopup() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Polls for up to about 10 s until the web view has loaded a URL. It can return a splash
		// with nothing loaded, and the callers' checks then fail.
		for (int i = 0; i < 100 && shadowOf(splash.webView).getLastLoadedUrl() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return splash;
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseStartShowsThePopupPageAndItsBridge() throws Exception {
		SplashActivity splash = splashWithPopup();
		ShadowWebView web = shadowOf(splash.webView);
		assertEquals("file:///android_asset/tfit/tfit_tencent_popup.html", web.getLastLoadedUrl());
		// open throws IOException when the asset is missing, so this proves the loaded page exists
		// in the app's assets.
		splash.getAssets().open("tfit/tfit_tencent_popup.html").close();
		assertEquals(View.VISIBLE, splash.webView.getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.splash_img).getVisibility());

		// the page's calls, as its script makes them
		WebBridge bridge = (WebBridge) web.getJavascriptInterface("htmlEventHandler");
		bridge.getCurLanguage();
		// Each bridge call answers by loading a javascript: URL through the main looper, so the
		// looper is idled before the last loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:setCurLanguage('zh-CN')", web.getLastLoadedUrl());
		bridge.havePermissionCheck();
		shadowOf(Looper.getMainLooper()).idle();
		// The answer is 'false' because this test grants no permissions.
		assertEquals("javascript:returnPermission('false')", web.getLastLoadedUrl());
		bridge.showPermisionAcitivity();
		assertEquals(PermissionInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		bridge.goMain();
		assertEquals(CustomMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// goMain both starts home and finishes the splash.
		assertTrue(splash.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void popupPageReadsNoFilesAndItsLinksOpenOutside() throws Exception {
		SplashActivity splash = splashWithPopup();
		ShadowWebView web = shadowOf(splash.webView);
		WebSettings settings = splash.webView.getSettings();
		assertFalse(settings.getAllowFileAccess());
		assertFalse(settings.getAllowFileAccessFromFileURLs());
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());

		// a web link and a mail link go to outside apps; the popup page stays in the web view
		WebViewClient client = web.getWebViewClient();
		// true means the web view does not load the link itself. The client instead starts an
		// outside activity: ACTION_VIEW with the address for https, ACTION_SENDTO for mailto.
		assertTrue(client.shouldOverrideUrlLoading(splash.webView, "https://www.service.example/terms"));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.service.example/terms", browser.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(splash.webView, "mailto:help@service.example"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
		// null here shows that the two links started exactly one activity each.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("file:///android_asset/tfit/tfit_tencent_popup.html", web.getLastLoadedUrl());
	}

	@Test
	public void versionCheckStoresTheStoreVersionForTheMenu() throws Exception {
		// The server must be up before the splash starts its check. stop runs in finally so a
		// failed check still closes the server.
		StubServer.start();
		try {
			Robolectric.buildActivity(SplashActivity.class).setup();
			// The looper is not idled here, so the result must be written to the preferences from
			// another thread.
			for (int i = 0; i < 100 && BlockUtils.getString(app, "MarketVersion", null) == null; i++) {
				Thread.sleep(100);
			}
			assertEquals("Y", BlockUtils.getString(app, "MarketVersion", null));
			// MarketVersionInfo holds the version that StubServer's store page serves from
			// server.json.
			assertEquals("1.0.1", BlockUtils.getString(app, "MarketVersionInfo", null));
			MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
			// The menu shows the app's own version followed by the stored store version in
			// parentheses.
			assertEquals("Ver 1.0.0 (1.0.1)", ((TextView) menu.findViewById(R.id.txtAppVersion)).getText().toString());
		} finally {
			StubServer.stop();
		}
	}
}
