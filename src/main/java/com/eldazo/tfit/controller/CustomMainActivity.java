/*
 * Main screen: the two camera buttons and the menu icon share one click listener that opens
 * ScanCameraActivity or MenuActivity, and the title and center images are swapped for en and
 * zh-CN. onResume shows the admin camera button only while adminModeVisible is true, so coming
 * back from AdminModeActivity or MenuActivity, which set and clear it, refreshes the button. Back
 * uses a two-press exit: the first press sets exitPending and schedules ClearFlagTask on exitTimer
 * after 2000 ms, and a press while exitPending is still true ends the process.
 */
package com.eldazo.tfit.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scanlog.BlockUtils;
import app.ui.timer.ClearFlagTask;

import com.eldazo.tifit.R;

import java.util.Timer;

/**
 * 메인화면
 */
public class CustomMainActivity extends Activity {


	/**
	 * Set in onCreate; onResume and the click listener rely on it being set before they run.
	 */
	public Context context = null;
	/**
	 * Set true by the first Back press; while it is true, the next Back press exits.
	 */
	public boolean exitPending = false;
	public Timer exitTimer = null;
	public Button userCameraButton;
	public Button adminCameraButton;
	public ImageView menuButton;
	public ImageView centerImage;
	public ImageView titleImage;
	/**
	 * Both permissions must be granted before the camera opens, and the dialog requests them
	 * together with request code 999.
	 */
	public final String[] permissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION,
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_main);
		
		context = this;

		// popupFirst is reset to false each time this screen is created.
		BlockUtils.setBoolean(CustomMainActivity.this, "popupFirst", false);

		userCameraButton = (Button)findViewById(R.id.btn_main_user_camera);
		adminCameraButton = (Button)findViewById(R.id.btn_main_admin_camera);
		userCameraButton.setOnClickListener(clickListener);
		adminCameraButton.setOnClickListener(clickListener);

		menuButton = (ImageView)findViewById(R.id.btn_main_menu);
		menuButton.setOnClickListener(clickListener);

		centerImage = (ImageView)findViewById(R.id.img_main_center);
		titleImage = (ImageView)findViewById(R.id.txt_main_title);


		String language = BlockUtils.getLanguage(this);

		// Languages other than en and zh-CN keep the layout's default title and center images.
		if(language.equals("en")){
			titleImage.setImageResource(R.drawable.main_en);
		}

		if(language.equals("zh-CN")){
			titleImage.setImageResource(R.drawable.main_zh);
		}

		if(language.equals("en")){
			centerImage.setImageResource(R.drawable.tfit_main_en);
		}

		if(language.equals("zh-CN")){
			centerImage.setImageResource(R.drawable.tfit_main_zh);
		}

	}


	@Override
	public void onResume() {
		super.onResume();

		if(!BlockUtils.getBoolean(context, "adminModeVisible", false)) {
			adminCameraButton.setVisibility(View.GONE);
		} else {
			adminCameraButton.setVisibility(View.VISIBLE);
		}


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (exitTimer != null) exitTimer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (!exitPending) {
				Toast.makeText(CustomMainActivity.this, R.string.finishApp, Toast.LENGTH_SHORT).show();

				// 2초내 back 버튼 누를 경우 종료 처리
				exitPending = true;
				// Each first Back press schedules the task on the screen's one Timer, whose thread
				// runs it once after 2000 ms and ends when the screen is destroyed.
				if (exitTimer == null) exitTimer = new Timer();
				exitTimer.schedule(new ClearFlagTask(CustomMainActivity.this), 2000);
			} else {
						// Killing the process ends the app at once, so onDestroy and the timer
						// cancel do not run on this path.
						overridePendingTransition(0, android.R.anim.fade_out);
				moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
			// Returning true consumes Back, so the superclass never finishes the Activity on its
			// own.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 버튼별 클릭 기능이 구현된 클릭 리스너
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			
			switch(v.getId()) {

				// The user camera ignores the admin dots; the admin camera reads them.
				case R.id.btn_main_user_camera :
				case R.id.btn_main_admin_camera : {
					Log.e("btn_main_admin_camera","???????????????????????????????????????????????????????????????????qwer");
					int cameraCheck = ContextCompat.checkSelfPermission(CustomMainActivity.this, Manifest.permission.CAMERA);
					int locationCheck = ContextCompat.checkSelfPermission(CustomMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
					// checkSelfPermission returns either granted or denied, so this passes only
					// when both permissions are granted.
					boolean permissionsGranted = cameraCheck != PackageManager.PERMISSION_DENIED
							&& locationCheck != PackageManager.PERMISSION_DENIED;
					if (permissionsGranted) {
						Log.e("percheck:", "true");
						intent = new Intent(context, ScanCameraActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// scanFlag is a static field on ScanCameraActivity, set before
						// startActivity runs below: "Y" for the admin button and "N" for the user
						// button.
						ScanCameraActivity.scanFlag = v.getId() == R.id.btn_main_admin_camera ? "Y" : "N";
					} else {
						Log.e("percheck:", "false");
						new AlertDialog.Builder(context)
								.setCancelable(false)
								.setTitle(R.string.prompt_title)
								.setMessage(R.string.tfit_check_authority)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The dialog only requests the permissions; after
										// granting, the user taps a camera button again to open
										// the camera.
										ActivityCompat.requestPermissions(CustomMainActivity.this, permissions, 999);
									}
								}).create().show();
						// Returning here skips startActivity, since intent was never assigned on
						// this branch.
						return;
					}
					break;
				}
				case R.id.btn_main_menu : {// 메뉴 실행
					intent = new Intent(context, MenuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					break;
				}
				default:
					// Unknown ids return early, so intent is always assigned whenever
					// startActivity below is reached.
					return;
			}
			
			startActivity(intent);
		}
	};
}
