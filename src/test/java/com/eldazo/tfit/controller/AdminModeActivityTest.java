/*
 * Robolectric tests that type a passcode on AdminModeActivity, press OK and idle the looper, using
 * the StubServer started once for the class. They then check the stored admin flags, the error
 * toast, the next started screen and whether the activity is finishing.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Job 8: the passcode typed on the admin screen is checked by the server (stubs/data: passcode 135790).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminModeActivityTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/**
	 * A new activity per call; idling after the click lets the posted handling of the passcode
	 * finish before the test checks anything.
	 */
	private static AdminModeActivity enter(String passcode) {
		AdminModeActivity activity = Robolectric.buildActivity(AdminModeActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txtPassword)).setText(passcode);
		activity.findViewById(R.id.btnAdminOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void rightPasscodeTurnsAdminModeOnAndOpensMenu() {
		AdminModeActivity activity = enter("135790");

		// The right passcode sets both flags, starts MenuActivity and finishes this screen.
		assertTrue(BlockUtils.getBoolean(activity, "adminModeVisible", false));
		assertEquals("Y", BlockUtils.getPref(activity, "ADMIN_YN", "N"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasscodeShowsErrorAndStays() {
		AdminModeActivity activity = enter("000000");

		assertEquals(activity.getString(R.string.admin_pass_code_err), ShadowToast.getTextOfLatestToast());
		// The default passed here is "", so reading "N" shows that the failure wrote "N" rather
		// than leaving the key unset.
		assertEquals("N", BlockUtils.getPref(activity, "ADMIN_YN", ""));
		assertFalse(BlockUtils.getBoolean(activity, "adminModeVisible", false));
		// After a wrong passcode nothing starts and the screen stays open for another try.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
