/*
 * Robolectric tests of the home screen. In the first test, the user camera button is clicked
 * without permissions and the explanatory dialog is accepted. The test then checks that the
 * activity's own permissions array was requested. Once those permissions are granted on the
 * application, the same button starts the scanner with its static scanFlag at "N", and the menu
 * button starts the menu. The second test checks that the admin camera button follows the stored
 * "adminModeVisible" flag on resume, and that the first back press shows a toast while the second
 * kills the process.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomMainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void cameraButtonAsksForPermissionsThenOpensTheScanner() {
		CustomMainActivity home = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
		home.findViewById(R.id.btn_main_user_camera).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.tfit_check_authority), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's positive click posts work to the main looper, and idling runs it, so the
		// permission request exists before it is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(home.permissions, shadowOf(home).getLastRequestedPermission().requestedPermissions);
		// Robolectric records a permission request as a started activity with this action, so the
		// intent's action proves the request went out.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());

		// With every requested permission granted, the next click skips the dialog and starts the
		// scanner directly.
		shadowOf(app).grantPermissions(home.permissions);
		home.findViewById(R.id.btn_main_user_camera).performClick();
		assertEquals(ScanCameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("N", ScanCameraActivity.scanFlag);
		home.findViewById(R.id.btn_main_menu).performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adminCameraShowsOnlyInAdminModeAndBackTwiceLeaves() {
		ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class).setup();
		CustomMainActivity home = controller.get();
		assertEquals(View.GONE, home.findViewById(R.id.btn_main_admin_camera).getVisibility());
		BlockUtils.setBoolean(app, "adminModeVisible", true);
		// The flag is read again on resume, so pausing and resuming the same instance is enough
		// for the button to appear.
		controller.pause().resume();
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_main_admin_camera).getVisibility());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(home.getString(R.string.finishApp), ShadowToast.getTextOfLatestToast());
		// The first back press only warns with the finishApp toast. The process is killed by pid
		// only on the second press.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
