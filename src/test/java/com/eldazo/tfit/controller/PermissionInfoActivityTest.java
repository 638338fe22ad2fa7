/*
 * Robolectric tests of the first-run permission screens. grantLastRequest plays the system's
 * reply: it checks that exactly one permission was asked for, grants it on the application, and
 * hands a granted result back against the intent the request started, so the activity can move on.
 * The first test walks camera (behind its rationale dialog), then fine location, then the push
 * consent dialog, ending on the survey. The second test shows that PermissionActivity forwards a
 * returning user who already holds both permissions straight home.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionInfoActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// the system's answer to the request just made: the user grants it
	private void grantLastRequest(PermissionInfoActivity info, String permission) {
		// Permissions are asked one at a time, so a request for both at once would fail this
		// comparison.
		assertArrayEquals(new String[] { permission }, shadowOf(info).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(permission);
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED });
		// The intent the request started is taken off the queue and passed back, so the answer
		// arrives as the result of that very request.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, answer);
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the dialog click posted before the test looks for its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okAsksEachPermissionThenPushConsentOpensTheSurvey() {
		PermissionInfoActivity info = Robolectric.buildActivity(PermissionInfoActivity.class).setup().get();
		assertEquals(R.drawable.per_en, shadowOf(((ImageView) info.findViewById(R.id.per_main)).getDrawable()).getCreatedFromResId());
		// With the rationale flag set for the camera, pressing OK shows the prompt_camera dialog
		// first instead of requesting at once.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

		info.findViewById(R.id.btnPermissionOk).performClick();
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.prompt_camera), shadowOf(rationale).getMessage().toString());
		click(rationale, AlertDialog.BUTTON_POSITIVE);
		grantLastRequest(info, Manifest.permission.CAMERA);
		// Location is asked only after the camera answer arrives, so the two replies must come in
		// this order.
		grantLastRequest(info, Manifest.permission.ACCESS_FINE_LOCATION);

		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.set_push_msg), shadowOf(push).getMessage().toString());
		click(push, AlertDialog.BUTTON_POSITIVE);
		// Accepting push stores "PushAlarm" as true, read with default false so only a write
		// passes. The survey then starts and this screen finishes.
		assertTrue(BlockUtils.getBoolean(app, "PushAlarm", false));
		assertEquals(SurveyActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
	}

	@Test
	public void cameraWalkSendsAReturningUserWithPermissionsHome() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		// "FirstAppUser" false marks a returning user. With both permissions already granted,
		// setup alone starts home with clear-top and finishes the walk.
		BlockUtils.putBoolean(app, "FirstAppUser", false);
		PermissionActivity walk = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		Intent next = shadowOf(walk).getNextStartedActivity();
		assertEquals(CustomMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		assertTrue(walk.isFinishing());
	}
}
