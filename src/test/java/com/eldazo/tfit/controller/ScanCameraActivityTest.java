package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.TextureView;

import app.camera.ScanRequest;
import app.camera.wrapper.Camera2Wrapper;
import app.camera.wrapper.CameraController;
import app.camera.wrapper.CameraWrapper2;
import app.ui.timer.HintRotateTask;
import app.ui.timer.TimeOutTask;

import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;
import com.eldazo.tifit.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The scan screen on a device whose only camera is a LEGACY one, so the app drives it through
 * android.hardware.Camera (ShadowCamera).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCameraActivityTest {

	private ActivityController<ScanCameraActivity> controller;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		setCameraModes("off,torch");
		// The controller lives as long as the process: each test starts as a new process would.
		CameraController.defaultInstance = null;
		Camera2Wrapper.cameraInfo = new Camera2Wrapper.CameraInfo();
	}

	@After
	public void tearDown() throws Exception {
		if (controller == null) return;
		ScanCameraActivity activity = controller.get();
		activity.guideTimer.cancel();
		((CameraSurfaceView) activity.findViewById(R.id.surfaceView)).stopReader();
		if (!activity.isDestroyed()) controller.pause().stop().destroy();
		CameraWrapper2 camera = (CameraWrapper2) CameraController.defaultInstance;
		Semaphore closed = new Semaphore(0);
		camera.cameraThread.postMessage(CameraWrapper2.CameraThread.WHAT_CLOSE, closed);
		closed.tryAcquire(5, TimeUnit.SECONDS);
		camera.cameraThread.quit();
	}

	/** The device's parameters: zoom 0..10 and the given flash modes. */
	private static void setCameraModes(String flashModes) {
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		parameters.set("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200");
		parameters.set("zoom", "0");
		parameters.set("flash-mode-values", flashModes);
		parameters.set("flash-mode", "off");
		camera.release();
	}

	/** Home's camera button opens the scanner. */
	private ScanCameraActivity openScanner() {
		CustomMainActivity home = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
		home.findViewById(R.id.btn_main_user_camera).performClick();
		controller = Robolectric.buildActivity(ScanCameraActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		return controller.get();
	}

	/** The preview's surface appears; returns the camera once the preview runs. */
	private Camera startPreview(ScanCameraActivity activity) throws Exception {
		TextureView view = activity.findViewById(R.id.surfaceView);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
		shadowOf(Looper.getMainLooper()).idle();
		CameraWrapper2 camera = (CameraWrapper2) CameraController.defaultInstance;
		for (int i = 0; i < 200 && !camera.previewing; i++) Thread.sleep(25);
		waitForCameraThread();
		shadowOf(Looper.getMainLooper()).idle();
		return camera.camera;
	}

	private static void waitForCameraThread() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		((CameraWrapper2) CameraController.defaultInstance).cameraThread.handler.post(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void previewFramesReachTheDotReaderAndATapFocuses() throws Exception {
		ScanCameraActivity activity = openScanner();
		Camera camera = startPreview(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();
		ScanRequest reader = (ScanRequest) activity.trackerHolder;
		for (int i = 0; i < 100 && reader.frameCounter == 0; i++) {
			shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
			Thread.sleep(20);
		}
		assertTrue(reader.frameCounter > 0);
		// A tap on the preview focuses.
		activity.findViewById(R.id.surfaceView).performClick();
		waitForCameraThread();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test(timeout = 60000)
	public void zoomPresetSetsTheCameraZoom() throws Exception {
		ScanCameraActivity activity = openScanner();
		Camera camera = startPreview(activity);
		// The third preset is 30 % of the highest zoom index, 10.
		activity.findViewById(R.id.scan_zoom_three).performClick();
		assertEquals(3, camera.getParameters().getZoom());
	}

	@Test(timeout = 60000)
	public void flashButtonSwitchesTheTorchAndItsIcon() throws Exception {
		ScanCameraActivity activity = openScanner();
		Camera camera = startPreview(activity);
		activity.findViewById(R.id.btnFlash).performClick();
		waitForCameraThread();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.tfit_light_on, shadowOf(activity.flashButton.getDrawable()).getCreatedFromResId());
		// A toggle that worked reports it.
		assertTrue(activity.toggleFlash());
		waitForCameraThread();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.tfit_light, shadowOf(activity.flashButton.getDrawable()).getCreatedFromResId());
	}

	@Test(timeout = 60000)
	public void withoutATorchTheFlashButtonSaysSo() throws Exception {
		setCameraModes("off");
		ScanCameraActivity activity = openScanner();
		startPreview(activity);
		activity.findViewById(R.id.btnFlash).performClick();
		assertEquals(activity.getString(R.string.flash_not_supported),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(R.drawable.tfit_light, shadowOf(activity.flashButton.getDrawable()).getCreatedFromResId());
	}

	@Test(timeout = 60000)
	public void hintsRotateAndTheTimeOutOpensTheTimeOverScreen() {
		ScanCameraActivity activity = openScanner();
		activity.guideTimer.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Four turns show the three hints, none blank.
		HintRotateTask hints = new HintRotateTask(activity);
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			hints.run();
			shown.add(activity.infoMessageText.getText().toString());
		}
		assertEquals(new HashSet<>(Arrays.asList(activity.getString(R.string.scan_guide_msg_1),
				activity.getString(R.string.scan_guide_msg_2), activity.getString(R.string.scan_guide_msg_3))), shown);

		activity.guideButton.performClick();
		assertEquals(AppGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		new TimeOutTask(activity).run();
		assertEquals(TimeOutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test(timeout = 60000)
	public void closingTheScannerStopsTheHints() {
		ScanCameraActivity activity = openScanner();
		controller.pause().stop().destroy();
		try {
			activity.guideTimer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the hint timer still runs");
		} catch (IllegalStateException cancelled) {
			// a cancelled timer takes no more tasks
		}
	}

	@Test
	public void timeOverScreenRetriesGuidesAndCloses() {
		TimeOutActivity screen = Robolectric.buildActivity(TimeOutActivity.class).setup().get();
		screen.findViewById(R.id.btnTimeOk).performClick();
		Intent retry = shadowOf(screen).getNextStartedActivity();
		assertEquals(ScanCameraActivity.class.getName(), retry.getComponent().getClassName());
		screen.findViewById(R.id.btnTimeGuide).performClick();
		assertEquals(AppGuideActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		TimeOutActivity closing = Robolectric.buildActivity(TimeOutActivity.class).setup().get();
		closing.findViewById(R.id.btnTimePopClose).performClick();
		assertTrue(closing.isFinishing());
		assertNull(shadowOf(closing).getNextStartedActivity());
	}
}
