/*
 * Shows a permission-information screen with a language-specific image and a confirm button, then
 * runs the same one-by-one permission walk and routing as the plain permission screen. The button
 * sets FirstAppUser and starts checkPermissions, and each onRequestPermissionsResult re-enters it,
 * with permissionIndex carrying progress between calls. Back-key handling adds a two-press exit.
 * The first press arms backPressed and schedules a PermissionResetTask on a lazily created Timer,
 * a second press while armed kills the process, and onDestroy cancels the timer.
 */
package com.eldazo.tfit.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.scanlog.BlockUtils;

import androidx.core.content.ContextCompat;

import app.ui.timer.PermissionResetTask;

import com.eldazo.tifit.R;

import java.util.Timer;

public class PermissionInfoActivity extends Activity {

	/**
	 * Same object as this, kept so anonymous listeners can pass it where a Context is needed.
	 */
	public Context context = this;
	/**
	 * Armed by the first back press; a press while it is true exits the process.
	 */
	public boolean	backPressed = false;
	public Timer backTimer = null;

	public final static int grantedResult = PackageManager.PERMISSION_GRANTED;

	public ImageView permissionImage;
	/**
	 * Cursor into permissionItems that only grows, so a denied permission is not requested again
	 * by this object.
	 */
	public int permissionIndex = 0;
	public final PermissionItem[] permissionItems = {
            new PermissionItem(Manifest.permission.CAMERA, R.string.prompt_camera),
            new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, R.string.prompt_location)
	};

	public class PermissionItem {
		public String permission;
		public int messageRes;
		public PermissionItem(String permission, int messageRes) {
			this.permission = permission;
			this.messageRes = messageRes;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timer.cancel discards any PermissionResetTask still scheduled, so none runs after the
		// screen is gone.
		if (backTimer != null) backTimer.cancel();
	}

	@Override
	public boolean onKeyDown( int keyCode,  KeyEvent  event) {

		if(keyCode == KeyEvent.KEYCODE_BACK){

			// The first press only warns and schedules PermissionResetTask after 2000 ms, on the
			// screen's one Timer, which ends when the screen is destroyed.
			if (!backPressed) {
				Toast.makeText(this, R.string.finishApp, Toast.LENGTH_SHORT).show();
				backPressed = true;

				PermissionResetTask resetTask = new PermissionResetTask(this);
				if (backTimer == null) backTimer = new Timer();
				backTimer.schedule(resetTask, 2000L);
			} else {
				// Swaps the exit animation for a fade, sends the task to the background and then
				// kills the process outright, skipping normal activity teardown.
				overridePendingTransition(0, android.R.anim.fade_out);
				moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			// Back is consumed in both branches, so the default handling that would finish the
			// activity never runs.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;

		// 퍼미션 정보 보기 초기 보기 페이지
		BlockUtils.putBoolean(this, "popupFirst", false);
		
		setContentView(R.layout.permission_info);

		permissionImage = (ImageView)findViewById(R.id.per_main);

		String lang = BlockUtils.getLanguage(context);
	
		Log.e("lang", ">>>>>>>>>>>>>>>>>>>>>>>>>"+lang);
		
		// Only en, zh-CN and ko swap the image, and at most one of these checks can match; any
		// other language keeps whatever the layout sets for per_main.
		if (lang.equals("en")) {
			
			permissionImage.setImageResource(R.drawable.per_en);
			
		} 
		
		if (lang.equals("zh-CN")) {
			
			permissionImage.setImageResource(R.drawable.permis_zh);
			
		}
		
		if (lang.equals("ko")) {
			
			permissionImage.setImageResource(R.drawable.permis_ko);
			
		}
		
		

		final Button btnPermissionOk = (Button) findViewById(R.id.btnPermissionOk);
		
		btnPermissionOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sets the flag that checkPermissions reads at its end, steering it to the
				// push-consent dialog rather than the main screen.
				BlockUtils.putBoolean(context, "FirstAppUser", true);
				
				checkPermissions();
			}
		});
		
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code and results are ignored; the walk resumes at the cursor.
		checkPermissions();
	}

	// Requests the next missing permission; once none is left, continues to the survey or main screen.
	public final void checkPermissions() {
		boolean prompted = false;
		// Stops at the first missing permission. Example: if CAMERA is granted and location is
		// not, one call moves the cursor from 0 to 1, prompts for location and leaves the cursor
		// at 2, so the next callback goes straight to routing.
		while (permissionIndex < permissionItems.length && !prompted) {
			final PermissionItem item = permissionItems[permissionIndex];
			final String[] permissions = { item.permission };
			if (ContextCompat.checkSelfPermission(this, item.permission) != grantedResult) {
				prompted = true;
				// From API 23 on, a due rationale delays the request until OK is tapped on an
				// explanation dialog that cannot be dismissed.
				if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(item.permission)) {
					new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.prompt_title)
							.setMessage(item.messageRes)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									androidx.core.app.ActivityCompat.requestPermissions(PermissionInfoActivity.this, permissions, 999);
								}
							}).create().show();
				} else {
					androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 999);
				}
			}
			// Advances even after prompting, so the next call starts at the following item.
			++permissionIndex;
		}
		if (!prompted) {

			if (BlockUtils.getBoolean(this,"FirstAppUser", true)) {
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(getResources().getString(R.string.app_name));
					alert.setMessage(getResources().getString(R.string.set_push_msg));

					// With cancel disabled, the dialog closes only through one of the two buttons,
					// and both record PushAlarm and open SurveyActivity.
					alert.setCancelable(false);
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});

					alert.setPositiveButton(getResources().getString(R.string.set_push_agree),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									BlockUtils.putBoolean(context, "PushAlarm", true);

									Intent intent = new Intent(PermissionInfoActivity.this,
											SurveyActivity.class);

									startActivity(intent);

									finish();
								}
							});

					alert.setNegativeButton(getResources().getString(R.string.set_push_disagree),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									BlockUtils.putBoolean(context, "PushAlarm", false);

									Intent intent = new Intent(PermissionInfoActivity.this,
											SurveyActivity.class);
									startActivity(intent);

									finish();
								}
							});
					alert.create();
					alert.show();
				} catch (Exception e) {
					// A failure while building or showing the dialog is only logged, and this
					// screen stays open.
					Log.e("PermissionInfoActivity", e.toString());
				}
			} else {
				Intent intent = new Intent(context,
						CustomMainActivity.class);
				// CLEAR_TOP closes any activities above an already running CustomMainActivity
				// instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);

				finish();
			}
		}
	}
}
