/*
 * Runs a portrait camera scanning screen built on ScannerActivity. onResume checks the camera and
 * location permissions and starts PermissionActivity with request code 1 if any is missing;
 * initCamera then builds a CameraOptimizer and a YUV420 ScanRequest and attaches a
 * ScanStatusListener. Zoom is driven through zoomSeekBar: pinch gestures, the three preset labels
 * and a delayed startup step all set its progress, and the camera follows through the
 * ZoomSeekListener attached to it. A finished session opens WebViewActivity with the returned URL
 * plus the device id and closes this screen, while a cancelled scan shows a fading overlay and
 * resets after 1.5 s. Two Timers run alongside: a 6 s hint rotation and a 20 s TimeOutTask, and
 * onDestroy cancels both.
 */
package com.eldazo.tfit.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.eldazo.tifit.R;

import app.reader.ReaderBase;
import app.video.capture.ImageFormat;
import app.AppUtils;
import app.camera.CameraOptimizer;
import app.camera.ScanRequest;
import app.camera.ScanStatusListener;
import app.camera.ScannerActivity;
import app.camera.ScannerActivity.ActionSwitchMap;
import app.camera.wrapper.CameraController;
import app.response.ErrorInfo;
import app.scanlog.BlockUtils;
import app.ui.timer.HintRotateTask;
import app.ui.timer.TimeOutTask;
import app.ui.timer.ZoomSeekListener;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanCameraActivity extends ScannerActivity implements OnClickListener {

	/**
	 * Checked one by one in onResume; if any one is not granted, PermissionActivity is started
	 * with request code 1, and its result runs initCamera again.
	 */
	public String[] requiredPermissions = { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Current torch state; toggleFlash also saves it under isDotCameraFlash.
     */
    public boolean flashOn = false;
	public Timer guideTimer;
	public Timer timeoutTimer;
	public TextView infoMessageText = null;
	public static String scanFlag;
	/**
	 * Filled with the three scan guide strings in onCreate; being static, one array is shared and
	 * overwritten by every instance.
	 */
	public static String[] guideMessages = new String[3];
	public ImageButton flashButton;
	public ImageButton autoZoomButton;
	public int hintIndex = 0;
	public boolean autoZoomEnabled = false;
	public SeekBar zoomSeekBar = null;

	public ScaleGestureDetector scaleDetector = null;

	public Button timeOkButton;
	public ImageButton timePopCloseButton;
	public FrameLayout timeoverContainer;
	public TextView zoomOneText, zoomTwoText, zoomThreeText;


	/**
	 * Compared against result.type in onSessionReady, and installed as pendingArgs in onCreate
	 * unless scanFlag is Y.
	 */
	public String[] adminCodes = new String[]{"GC41.KE.WOM1.v5.00071979"};

	/**
	 * Passes each pinch step's scale factor to setZoom; returning true tells the detector the step
	 * was used, so the next factor is measured from this event's span.
	 */
	public class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			setZoom(detector.getScaleFactor());
			return true;
		}
	}

	// pinch gesture => moves the zoom seekBar to the nearest supported zoom ratio
	private void setZoom(float scaleFactor){
		if(ContextCompat.checkSelfPermission(ScanCameraActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			// The zoom value is used as the current index into the zoom ratio list, and the
			// maximum zoom value as the highest allowed index.
			final int currZoomLevel = cameraWrapper.getZoom();
			final List<Integer> zoomRatios = CameraController.defaultInstance.getZoomRatios();
			final int maxZoom = cameraWrapper.getMaxZoom();
			if(CameraController.defaultInstance.isZoomSupported()) {
				// Zoom ratios are in hundredths, so a ratio of 150 means 1.5x; at that ratio, a
				// scaleFactor of 1.2 gives a target of 1.8x.
				float newFactor = (zoomRatios.get(currZoomLevel) / 100f) * scaleFactor;
				// stays at the current level when no ratio matches
				int newZoomLevel = currZoomLevel;

				// Targets at or below 1x snap to level 0 and targets at or above the ratio at
				// maxZoom snap to maxZoom, so the loops below only search inside the range.
				if (newFactor <= 1.0f) {
					newZoomLevel = 0;
				} else if (newFactor >= (zoomRatios.get(maxZoom) / 100f)) {
					newZoomLevel = maxZoom;
				} else {
					if (scaleFactor > 1.0f) {
						//zoom in
						for (int i = currZoomLevel; i < zoomRatios.size(); i++) {
							float currRatio = (zoomRatios.get(i) / 100f);
							if (currRatio >= newFactor) {
								newZoomLevel = i;
								break;
							}
						}
					} else {
						//zoom out
						for (int i = currZoomLevel; i >= 0; i--) {
							float currRatio = (zoomRatios.get(i) / 100f);
							if (currRatio <= newFactor) {
								newZoomLevel = i;
								break;
							}
						}
					}
				}
				// Clamps the level into 0..maxZoom; a negative level keeps the initial 0.
				int resultZoomLevel = 0;

				if (newZoomLevel >= 0) {
					if (newZoomLevel > maxZoom) {
						resultZoomLevel = maxZoom;
					} else {
						resultZoomLevel = newZoomLevel;
					}
				}
				// Only the seek bar moves here; the camera zoom changes through the listener that
				// onResume attaches to zoomSeekBar.
				zoomSeekBar.setProgress(resultZoomLevel); //set seekbar pos
				Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>>ZOOM: " + resultZoomLevel + "/" + maxZoom);
			}
		}
	}

	@Override
	public void onSessionReady(ErrorInfo result) {
		Log.e("ScanCameraActivity", result.type);
		Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>ADMIN DOT CNT: " + adminCodes.length);
		boolean isAdminDot = false;
		if(adminCodes.length > 0){
			for (int i=0; i<adminCodes.length; i++){
				if(result.type.equals(adminCodes[i])){
					isAdminDot = true;
					break;
				}
			}
		}
		Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>ADMIN DOT? "+isAdminDot);

		Intent intent = new Intent(appContext, WebViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // for clear top off the activity

		intent.putExtra("url", result.message + "?m=" + AppUtils.getDeviceId());
		startActivity(intent);
		finish();
	}

	/**
	 * Returns true when the torch was switched. Returns false when there is no CameraController,
	 * when the torch is unsupported (after showing a message), or when an exception is caught.
	 */
	public final boolean toggleFlash() {
		try {
			CameraController camCtrl = CameraController.defaultInstance;
			boolean isTorchSupported = camCtrl != null ? camCtrl.isTorchSupported() : false;

			if(!isTorchSupported) {
				BlockUtils.showMessage(appContext, getString(R.string.app_name), getString(R.string.flash_not_supported));
				return false;
			}

			if(flashOn) {
				cameraWrapper.setTorch(false);
				flashButton.setImageResource(R.drawable.tfit_light);
				flashOn = false;
			}
			else {
				cameraWrapper.setTorch(true);
				flashButton.setImageResource(R.drawable.tfit_light_on);
				flashOn = true;
			}

			BlockUtils.saveBoolean(appContext, "isDotCameraFlash", flashOn);

			LinearLayout flashText = (LinearLayout) findViewById(R.id.flash_info_layer);
			ImageView flashImg = (ImageView) findViewById(R.id.flash_info_img);
			TextView flashTxt = (TextView) findViewById(R.id.flash_info_txt);
			return true;
		} catch (Exception ex) {
			Log.e("cameraFlashHandler Err", ex.toString());
			return false;
		}
	}

	/**
	 * Does its work only with camera permission: it clears the pending key, reset and task, starts
	 * a fresh ErrorInfo session, builds the camera wrapper and scan request, and marks the scanner
	 * active. onScanFinished runs either way; after PermissionActivity returns, onActivityResult
	 * and onResume each call this.
	 */
	public void initCamera() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			pendingKey = "";
			pendingReset = false;
			pendingTask = null;
			session = new ErrorInfo();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				cameraWrapper = new CameraOptimizer(this);
				ReaderBase.Symbology imageSymbologies[] = {
						ReaderBase.ImageSymbology.Image_Talbemex,
						ReaderBase.ImageSymbology.Image_SmartLabel
				};
				int flags = DEFAULT_FLAGS;
				// Each symbology's applyFlags gets the flags built so far, starting from
				// DEFAULT_FLAGS, and returns the extended value.
				for (ReaderBase.Symbology symbology : imageSymbologies) flags = symbology.applyFlags(flags);
				try {
					new HashMap<>();
					trackerHolder = new ScanRequest(this, flags, null, ImageFormat.YUV420);
					// The listener is created once and reused, but it is added to each new
					// ScanRequest's listener list.
					if (scanCallback == null) {
						scanCallback = new ScanStatusListener(this);
					}
					trackerHolder.listeners.add(scanCallback);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			active = true;
		}
		onScanFinished();
	}

	@Override
	public void showProgress(boolean show) {
		//do nothing
	}

	@Override
	public void onCancelled() {
		Log.e("ScanCameraActivity", "unknown");
		final FrameLayout unknownContentLayout = (FrameLayout)findViewById(R.id.unknown_content_layer);
		if(unknownContentLayout != null) {
			unknownContentLayout.setVisibility(View.VISIBLE);
			unknownContentLayout.setAlpha(1.0f);
			Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.unknown_fade_out);
			fadeout.reset();
			unknownContentLayout.clearAnimation();
			unknownContentLayout.startAnimation(fadeout);
			TimerTask message = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							unknownContentLayout.setVisibility(View.GONE);
							reset();
						}
					});
				}
			};
			new Timer().schedule(message, 1500);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 1: {
				initCamera();
			}break;

			default:break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		activity = this;
		appContext = this;
		
		setContentView(R.layout.dot_camera_main);

		guideButton = (ImageButton) findViewById(R.id.scan_guide);
		guideButton.setOnClickListener(this.guideClickListener);// guide button


		Intent intent = getIntent();
		String scanUIType = null;
		if((scanUIType = intent.getStringExtra("scanUIType")) != null) {
			scanUIType = intent.getStringExtra("scanUIType");
		}

		// selects the scan mode flags
		switch(ActionSwitchMap.scanUiTypeMap[0]) {
			case 2: {
				permissionGranted = false;
				busy = true;
			}
			break;
			case 3: {
				permissionGranted = false;
				busy = false;
			}
			break;

			default: {
				permissionGranted = true;
				busy = false;
			}
			break;
		}
		Log.e("ScanCameraActivity",scanFlag);
		// scanFlag must be non-null here. Any value other than Y installs adminCodes as pendingArgs.
		if(!scanFlag.equals("Y")) {
			pendingArgs = adminCodes;
		}

		guideMessages[0] = getString(R.string.scan_guide_msg_1);
		guideMessages[1] = getString(R.string.scan_guide_msg_2);
		guideMessages[2] = getString(R.string.scan_guide_msg_3);

		// Cancels any earlier hint timer first so only one HintRotateTask runs; the new one starts
		// at once and repeats every 6000 ms.
		if(guideTimer != null){
			guideTimer.cancel();
			guideTimer = null;
		}
		if(guideTimer == null){
			infoMessageText = (TextView) findViewById(R.id.tvInfoMsg);
			HintRotateTask hintTask = new HintRotateTask(this);
			guideTimer = new Timer();
			guideTimer.schedule(hintTask, 0, 6000);

		}

		this.flashButton = (ImageButton) findViewById(R.id.btnFlash);
		if(this.flashButton != null) {
			this.flashButton.setOnClickListener(this);
		}


		final View surface = findViewById(R.id.surfaceView);
		if(surface != null) {
			// Tapping the preview asks the shared CameraController to autofocus; nothing happens
			// if no controller exists yet.
			surface.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CameraController camController = CameraController.defaultInstance;
					if (camController != null) {
						camController.autoFocus();
					}
				}
			});
		}


		timeoverContainer = (FrameLayout) findViewById(R.id.cameraTimeoverContainer);
		timeOkButton = (Button) findViewById(R.id.btnTimeOk);
		if(timeOkButton != null){
			// Dismissing the time-over popup resets scanning and arms a fresh 20000 ms TimeOutTask
			// on a new Timer; the close button below does the same.
			timeOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					timeoverContainer.setVisibility(View.GONE);
					reset();

					TimeOutTask timeoutTask = new TimeOutTask(ScanCameraActivity.this);
					// This replaces the timeoutTimer reference, so onDestroy cancels only the
					// latest Timer.
					timeoutTimer = new Timer();
					timeoutTimer.schedule(timeoutTask, 20000);
				}
			});
		}
		timePopCloseButton = (ImageButton) findViewById(R.id.btnTimePopClose);
		if(timePopCloseButton != null){
			timePopCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					timeoverContainer.setVisibility(View.GONE);
					reset();

					TimeOutTask timeoutTask = new TimeOutTask(ScanCameraActivity.this);
					timeoutTimer = new Timer();
					timeoutTimer.schedule(timeoutTask, 20000);
				}
			});
		}
		zoomOneText = (TextView) findViewById(R.id.scan_zoom_one);
		zoomTwoText = (TextView) findViewById(R.id.scan_zoom_two);
		zoomThreeText = (TextView) findViewById(R.id.scan_zoom_three);
		// Each preset label turns itself yellow, turns the other two white and applies preset 1, 2
		// or 3 through setZoomPreset.
		zoomOneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomOneText.setTextColor(Color.parseColor("#ffff00"));
				zoomTwoText.setTextColor(Color.parseColor("#ffffff"));
				zoomThreeText.setTextColor(Color.parseColor("#ffffff"));
				setZoomPreset(ScanCameraActivity.this, 1);
			}
		});
		zoomTwoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomOneText.setTextColor(Color.parseColor("#ffffff"));
				zoomTwoText.setTextColor(Color.parseColor("#ffff00"));
				zoomThreeText.setTextColor(Color.parseColor("#ffffff"));
				setZoomPreset(ScanCameraActivity.this, 2);
			}
		});
		zoomThreeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomOneText.setTextColor(Color.parseColor("#ffffff"));
				zoomTwoText.setTextColor(Color.parseColor("#ffffff"));
				zoomThreeText.setTextColor(Color.parseColor("#ffff00"));
				setZoomPreset(ScanCameraActivity.this, 3);
			}
		});
        this.autoZoomButton = (ImageButton) findViewById(R.id.btnAutoZoom);
		if(this.autoZoomButton != null) {
			// Acts only when the camera reports a max zoom above 0; turning on swaps the button to
			// the zoom-on image, while turning off only clears the flag.
			this.autoZoomButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(cameraWrapper.getMaxZoom() > 0) {
						if(autoZoomEnabled == true) {
							autoZoomEnabled = false;
						}
						else {
							autoZoomEnabled = true;
							autoZoomButton.setImageResource(R.drawable.tfit_zoom_on);//
						}
					}
				}
			});
		}


		timeGuideText = (TextView) findViewById(R.id.btnTimeGuide);
		// The time-over description holds HTML markup, so it goes through Html.fromHtml.
		timeGuideText.setText(Html.fromHtml(getString(R.string.scan_time_over_desc2)));
		if(timeGuideText != null){
			// Opens the guide and finishes this screen, unlike the guide button, which keeps the
			// camera screen on the stack.
			timeGuideText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view){
					Intent intent = new Intent(appContext, AppGuideActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // for clear top off the activity
					startActivity(intent);
					finish();
				}
			});
		}

		ImageButton btnScanCamearaBack = (ImageButton) findViewById(R.id.btnScanCamearaBack);
		btnScanCamearaBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The detector must exist before the first touch, because both touch handlers call it
		// without a null check.
		scaleDetector = new ScaleGestureDetector(ScanCameraActivity.this, new ZoomGestureListener());

		// First inactivity timeout: TimeOutTask runs 20000 ms from here unless onDestroy cancels
		// the Timer first.
		TimeOutTask timeoutTask = new TimeOutTask(ScanCameraActivity.this);
		this.timeoutTimer = new Timer();
		this.timeoutTimer.schedule(timeoutTask, 20000);
	}

	/**
	 * Maps preset 1 to level 0, preset 2 to 20% and preset 3 to 30% of the max zoom level,
	 * truncated: with maxZoom 99 these give 0, 19 and 29. Only the seek bar is moved. Exceptions
	 * are logged and ignored, and any other step value does nothing.
	 */
	public static void setZoomPreset(ScanCameraActivity activity, int zoomStep) {
		if (zoomStep == 1) {
			try {
				int currZoomLevel = activity.cameraWrapper.getZoom();
				int maxZoom = activity.cameraWrapper.getMaxZoom();
				activity.zoomSeekBar.setProgress(0); //set seekbar pos
			}catch(Exception ex){
				Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>> zoomInOutHandler : " + ex.getMessage());
			}
		}
		else if(zoomStep == 2){
			try {
				int currZoomLevel = activity.cameraWrapper.getZoom();
				int maxZoom = activity.cameraWrapper.getMaxZoom();
				double nextZoom = maxZoom * 0.2;
				int nextZoomVal = (int) nextZoom;
				activity.zoomSeekBar.setProgress(nextZoomVal); //set seekbar pos
			}catch(Exception ex){
				Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>> zoomInOutHandler : " + ex.getMessage());
			}
		}
		else if(zoomStep == 3){
			try {
				int currZoomLevel = activity.cameraWrapper.getZoom();
				int maxZoom = activity.cameraWrapper.getMaxZoom();
				double nextZoom = maxZoom * 0.3;
				int nextZoomVal = (int) nextZoom;
				activity.zoomSeekBar.setProgress(nextZoomVal); //set seekbar pos
			}catch(Exception ex){
				Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>> zoomInOutHandler : " + ex.getMessage());
			}
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Stops a pending TimeOutTask from firing after destruction, and the hint rotation.
		if(this.timeoutTimer != null){
			this.timeoutTimer.cancel();
			this.timeoutTimer.purge();
		}
		if(this.guideTimer != null){
			this.guideTimer.cancel();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		boolean isGranted = true;

		// Every permission is checked even after one fails, and initCamera still runs right after
		// PermissionActivity is started.
		for(String permName : requiredPermissions) {
			if(ContextCompat.checkSelfPermission(this, permName) != PackageManager.PERMISSION_GRANTED) {
				isGranted = false;
			}
		}

		if(!isGranted) {
			Intent permissionIntent = new Intent(this, PermissionActivity.class);
			startActivityForResult(permissionIntent, 1);
		}

		Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> TIFIT");

		initCamera();

		if(cameraWrapper != null) {
			if(flashOn) {
				cameraWrapper.setTorch(true);
				this.flashButton.setImageResource(R.drawable.tfit_light_on);
			}
			else {
				cameraWrapper.setTorch(false);
				this.flashButton.setImageResource(R.drawable.tfit_light);
			}

			if (scaleDetector == null) {
				scaleDetector = new ScaleGestureDetector(ScanCameraActivity.this, new ZoomGestureListener());
			}
			if(zoomSeekBar == null) {
				zoomSeekBar = (SeekBar) findViewById(R.id.cameraZoomSeekbar);
				try {
					// The seek bar range is the max zoom index. Under Camera2 it comes from the
					// wrapper; otherwise the legacy default camera is opened briefly to read its
					// parameters and then released.
					if (CameraController.usesCamera2()) {
						zoomSeekBar.setMax(cameraWrapper.getMaxZoom());
						Log.e("zoomSeekBarInit", ">>>> : " + cameraWrapper.getMaxZoom());
					} else {
						Camera legacyCamera = Camera.open();
						zoomSeekBar.setMax(legacyCamera.getParameters().getMaxZoom());
						legacyCamera.release();
					}
				}catch(Exception ex){
					Log.e("ScanCameraActivity", ">>>>>>>>>>>>>CAMERA MAX ZOOM Setting ERROR: " + ex.toString());
				}
				// Seek bar moves from pinches, presets and the startup step reach the camera
				// through this listener.
				zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekListener(this));
			}

			// Read from the AutoZoom preference on each resume, defaulting to false.
			autoZoomEnabled = BlockUtils.loadBoolean(appContext, "AutoZoom", false);
			Handler zoomInitHandler = new Handler();
			// One second after resume the seek bar moves to 20% of its max, for example 19 of 99,
			// the same level as preset 2.
			zoomInitHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					double zoomFactor = zoomSeekBar.getMax() * 0.2;
					zoomSeekBar.setProgress((int) zoomFactor);
				}
			}, 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	
		if(flashOn) {
			cameraWrapper.setTorch(false);
			this.flashButton.setImageResource(R.drawable.tfit_light);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		motionEvent.getAction();
		scaleDetector.onTouchEvent(motionEvent);

		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		scaleDetector.onTouchEvent(motionEvent);

		return super.onTouchEvent(motionEvent);
	}

	@Override
	public void onClick(View v) {
		try {
			if(v !=null) {
				switch (v.getId()) {
					case R.id.btnFlash:
						toggleFlash();
						break;
				}
			}
		} catch(Exception e) {
			Log.e("ScanCameraActivity", "onClick", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
    	}
    	
		return super.onKeyDown(keyCode, event);
	}

	public ImageButton guideButton;
	public TextView timeGuideText;

	/**
	 * Opens the guide on top of this screen without finishing it.
	 */
	public OnClickListener guideClickListener =new OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.scan_guide ){
				Intent intent = new Intent(appContext, AppGuideActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // for clear top off the activity
				startActivity(intent);
			}
		}

	};
}
