/*
 * Robolectric tests of app start-up. The first checks that the launcher intent resolves to
 * SplashActivity and that a first start, with no permissions granted, routes to
 * PermissionInfoActivity. The second writes a version-1 database by hand, starts SplashActivity,
 * then reopens the file read-only to check the added columns, their defaults and version 2.
 */
package com.eldazo.tfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.eldazo.tfit.controller.PermissionInfoActivity;
import com.eldazo.tfit.controller.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherStartsAndRoutesToItsFirstScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		Intent next = null;
		// Polls up to 50 times at 100 ms, idling the looper each time, because the next screen can
		// start after later looper work; a null next after the last try fails the test.
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
		}
		// A first start has no permissions yet: the explainer comes first.
		assertEquals(PermissionInfoActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theStartUpgradesAVersionOneDatabase() {
		// The file is created before the app first opens it, so the app finds an existing old
		// database instead of making a new one.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("ScannerManager.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Version-1 tables: DOT_INFO lacks the columns that the query below reads.
		db.execSQL("CREATE TABLE DOT_INFO (DOT_SEQ INTEGER, DOT_ID TEXT, SERVICE_TARGET TEXT, PRIMARY KEY (DOT_SEQ))");
		db.execSQL("CREATE TABLE DOT_METADATA (DOT_SEQ INTEGER, LANG_CD TEXT, PRIMARY KEY (DOT_SEQ, LANG_CD))");
		db.execSQL("CREATE TABLE DOT_OFFLINE_INFO (DOT_SEQ INTEGER, DOT_OFFLINE_SEQ INTEGER, PRIMARY KEY (DOT_SEQ, DOT_OFFLINE_SEQ))");
		// One row is inserted so the added columns have a value to check.
		db.execSQL("INSERT INTO DOT_INFO VALUES (101, 'GC41.KE.WOM1.v5.00000101', 'https://www.service.example/contents/101.html')");
		// setVersion stores SQLite's user_version, the number the upgrade is decided from.
		db.setVersion(1);
		db.close();

		Robolectric.buildActivity(SplashActivity.class).setup();
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Selecting SAMPLE_IMG_PATH also proves that column was added, since rawQuery fails on an
		// unknown column.
		try (Cursor row = db.rawQuery("SELECT DISPLAY_ORIENTATION, ADD_METADATA_INFO, SAMPLE_IMG_PATH FROM DOT_INFO", null)) {
			assertTrue(row.moveToFirst());
			// The existing row gets DISPLAY_ORIENTATION "P" and an empty ADD_METADATA_INFO, and
			// the file reports version 2.
			assertEquals("P", row.getString(0));
			assertEquals("", row.getString(1));
			assertEquals(2, db.getVersion());
		} finally {
			db.close();
		}
	}
}
