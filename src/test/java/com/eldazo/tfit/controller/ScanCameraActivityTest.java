/*
 * Robolectric tests of the scan screen and the camera wrappers behind it. setUp grants
 * permissions, registers one back camera with both the camera2 manager and the legacy Camera
 * shadow, sets its zoom and flash parameters, and clears the process-wide CameraController and
 * Camera2Wrapper state. openScanner reaches the scanner through the home screen's camera button.
 * startPreview and startCamera2 fire the preview surface callback and poll until the worker
 * reports a running preview or session, and the wait helpers post a marker through that worker's
 * thread. tearDown stops the timer, reader and activity, then closes and quits the worker so no
 * camera thread outlives a test.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import app.camera.ScanRequest;
import app.camera.wrapper.Camera2Wrapper;
import app.camera.wrapper.CameraController;
import app.camera.wrapper.CameraSurfaceView2;
import app.camera.wrapper.CameraWrapper;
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
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The scan screen on a device whose only camera is a LEGACY one, so the app drives it through
 * android.hardware.Camera (ShadowCamera); the camera2 cases make it a FULL one.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCameraActivityTest {

	/**
	 * Set only by openScanner. JUnit makes a new instance per test, so it is null in tests that
	 * build other activities, and tearDown then skips its cleanup.
	 */
	private ActivityController<ScanCameraActivity> controller;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		// Without this feature the app sees no camera at all;
		// withoutACameraTheCameraWorkerKeepsAnswering switches it off again.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		// The sensor orientation is 90 here and in the legacy CameraInfo below, so both camera
		// APIs report the same mounting.
		shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// By default the device offers both off and torch, so the flash tests find a torch unless
		// they call setCameraModes again.
		setCameraModes("off,torch");
		// The controller lives as long as the process: each test starts as a new process would.
		CameraController.defaultInstance = null;
		// A fresh CameraInfo drops any camera id a previous test selected, such as the one
		// startCamera2 sets.
		Camera2Wrapper.cameraInfo = new Camera2Wrapper.CameraInfo();
	}

	@After
	public void tearDown() throws Exception {
		if (controller == null) return;
		ScanCameraActivity activity = controller.get();
		// The hint timer is cancelled first, so no scheduled task touches the activity while it is
		// being torn down.
		activity.guideTimer.cancel();
		CameraSurfaceView view = activity.findViewById(R.id.surfaceView);
		// Only the layout's preview view is stopped here; a view a test adds itself must stop its
		// own reader.
		view.stopReader();
		// Tests that already destroyed the activity, such as closingTheScannerStopsTheHints, skip
		// the lifecycle calls.
		if (!activity.isDestroyed()) controller.pause().stop().destroy();
		// When the camera2 path is in use, stopping the layout's preview is the only camera
		// cleanup done.
		if (CameraController.defaultInstance instanceof Camera2Wrapper) {
			view.stopPreview();
			return;
		}
		CameraWrapper2 camera = (CameraWrapper2) CameraController.defaultInstance;
		Semaphore closed = new Semaphore(0);
		// The close message carries a semaphore for the worker to release. The test waits at most
		// five seconds for it before telling the thread to quit.
		camera.cameraThread.postMessage(CameraWrapper2.CameraThread.WHAT_CLOSE, closed);
		closed.tryAcquire(5, TimeUnit.SECONDS);
		camera.cameraThread.quit();
	}

	/** The device's parameters: zoom 0..10 and the given flash modes. */
	private static void setCameraModes(String flashModes) {
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// The zoom index runs from 0 to 10, with ratios from 100 to 200 in steps of 10, so index 3
		// stands for ratio 130.
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		parameters.set("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200");
		parameters.set("zoom", "0");
		// The flash mode list decides whether a torch is offered.
		// withoutATorchTheFlashButtonSaysSo passes just "off", which leaves no torch.
		parameters.set("flash-mode-values", flashModes);
		parameters.set("flash-mode", "off");
		camera.release();
	}

	/** Home's camera button opens the scanner. */
	private ScanCameraActivity openScanner() {
		CustomMainActivity home = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
		home.findViewById(R.id.btn_main_user_camera).performClick();
		// The scanner is built from the intent home actually started, so it receives whatever
		// extras home puts on it.
		controller = Robolectric.buildActivity(ScanCameraActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		return controller.get();
	}

	/** The preview's surface appears; returns the camera once the preview runs. */
	private Camera startPreview(ScanCameraActivity activity) throws Exception {
		return startPreview((TextureView) activity.findViewById(R.id.surfaceView));
	}

	private Camera startPreview(TextureView view) throws Exception {
		// Robolectric draws no surface, so the listener is called directly with a 720 by 1280
		// portrait size.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
		shadowOf(Looper.getMainLooper()).idle();
		CameraWrapper2 camera = (CameraWrapper2) CameraController.defaultInstance;
		// The camera opens on its worker thread; 200 polls 25 ms apart give it about five seconds
		// to report previewing.
		for (int i = 0; i < 200 && !camera.previewing; i++) Thread.sleep(25);
		// The previewing flag may be set before the worker finishes its queued work, so a marker
		// is also run through the worker.
		waitForCameraThread();
		shadowOf(Looper.getMainLooper()).idle();
		return camera.camera;
	}

	private static void waitForCameraThread() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		((CameraWrapper2) CameraController.defaultInstance).cameraThread.handler.post(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** The back camera is a FULL one instead, so the app drives it through camera2. */
	private static void useCamera2() {
		// These camera2 characteristics describe a FULL device with a flash, a sensitivity range
		// of 100 to 3200, and a single 640 by 480 YUV_420_888 output size.
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
		shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
		CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
		// Removing and re-adding id "0" replaces the LEGACY characteristics that setUp registered.
		shadowOf(manager).removeCamera("0");
		shadowOf(manager).addCamera("0", characteristics);
	}

	/** The preview's surface appears; returns the controller once its capture session runs. */
	private static Camera2Wrapper startCamera2(ScanCameraActivity activity) throws Exception {
		// Robolectric's reader surface has no format, so no stream map takes it: the back camera is
		// chosen here as a device chooses it.
		Camera2Wrapper.cameraInfo.selectedCameraId = 0;
		TextureView view = activity.findViewById(R.id.surfaceView);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
		Camera2Wrapper camera = (Camera2Wrapper) CameraController.defaultInstance;
		// Polls for up to about five seconds until a capture session exists, then drains the
		// background handler so the session's setup calls have run.
		for (int i = 0; i < 200 && camera.captureSession == null; i++) Thread.sleep(25);
		waitForCamera2Thread(camera);
		shadowOf(Looper.getMainLooper()).idle();
		return camera;
	}

	private static void waitForCamera2Thread(Camera2Wrapper camera) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		camera.backgroundHandler.post(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void previewFramesReachTheDotReaderAndATapFocuses() throws Exception {
		ScanCameraActivity activity = openScanner();
		Camera camera = startPreview(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// trackerHolder is the ScanRequest reader that preview frames reach; frameCounter rises
		// once it has taken a frame.
		ScanRequest reader = (ScanRequest) activity.trackerHolder;
		for (int i = 0; i < 100 && reader.frameCounter == 0; i++) {
			// Each buffer is a 4:2:0 YUV frame of width times height times 3/2 bytes; for example,
			// a 640 by 480 preview needs 460800 bytes.
			shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
			// Frames are sent until the counter moves, up to 100 times 20 ms apart, because the
			// count may rise after the callback returns.
			Thread.sleep(20);
		}
		assertTrue(reader.frameCounter > 0);
		// A tap on the preview focuses.
		activity.findViewById(R.id.surfaceView).performClick();
		waitForCameraThread();
		// The tap's focus request runs on the camera thread, so the test waits for the worker
		// before checking the shadow.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test(timeout = 60000)
	public void aBarcodeStayingInViewResetsTheSessionOnce() throws Exception {
		ScanCameraActivity activity = openScanner();
		activity.permissionGranted = false; // barcode mode
		// Cleaning drops the trailing space of this code.
		BitMatrix code = new QRCodeWriter().encode("TIFIT-42 ", BarcodeFormat.QR_CODE, 240, 240);
		byte[] frame = new byte[240 * 240 * 3 / 2];
		// Each QR module becomes one luma byte: 0 for a set cell and 255 otherwise, with column i
		// % 240 and row i / 240. The chroma bytes stay zero.
		for (int i = 0; i < 240 * 240; i++) frame[i] = (byte) (code.get(i % 240, i / 240) ? 0 : 255);
		activity.cameraWrapper.onFrame(frame, 240, 240);
		// The first frame carrying the code opens the web view screen.
		assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.cameraWrapper.onFrame(frame, 240, 240);
		// The same code in the next frame starts nothing more, so the session is reset only once
		// while the barcode stays in view.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test(timeout = 60000)
	public void aPreviewViewInflatedWithAThemeStartsThePreview() throws Exception {
		ScanCameraActivity activity = openScanner();
		// The view is given a themed wrapper around the activity instead of the activity itself,
		// and is added beside the layout's preview before its surface callback is fired.
		CameraSurfaceView2 view = new CameraSurfaceView2(new ContextThemeWrapper(activity, android.R.style.Theme_Black), null);
		((ViewGroup) activity.findViewById(R.id.surfaceView).getParent()).addView(view);
		Camera camera = startPreview(view);
		// tearDown stops only the layout's preview reader, so this added view's reader is stopped
		// here.
		view.stopReader();
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test(timeout = 60000)
	public void withoutACameraTheCameraWorkerKeepsAnswering() throws Exception {
		// With the camera feature off, opening fails; the test then checks that the worker still
		// runs queued work and holds no camera.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera.any", false);
		ScanCameraActivity activity = openScanner();
		TextureView view = activity.findViewById(R.id.surfaceView);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
		shadowOf(Looper.getMainLooper()).idle();
		// The failed open leaves the worker to answer the close that leaving the screen sends.
		waitForCameraThread();
		assertNull(((CameraWrapper2) CameraController.defaultInstance).camera);
	}

	@Test(timeout = 60000)
	public void theScreenStaysOnOnlyWhileTheScannerIsResumed() {
		openScanner();
		// The wake lock is held while the scanner is resumed, released on pause and taken again on
		// resume.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test(timeout = 60000)
	public void camera2StartPreviewOpensTheCameraOnceAndSaysWhetherItStarted() throws Exception {
		useCamera2();
		ScanCameraActivity activity = openScanner();
		Camera2Wrapper camera = startCamera2(activity);
		CameraDevice device = camera.cameraDevice;
		CameraSurfaceView view = activity.findViewById(R.id.surfaceView);
		// The camera is already open, so this second start returns true. After two drains the
		// device object is still the same one, which shows nothing was reopened.
		assertTrue(view.startPreview());
		waitForCamera2Thread(camera); // the opener
		waitForCamera2Thread(camera); // what it asked the camera for
		assertSame(device, camera.cameraDevice);
		// A client that is no preview takes no frames, so nothing starts.
		camera.errorListener = new CameraWrapper() {
			public void onFrame(byte[] frame, int width, int height) {}
			public void onError(ErrorCode error) {}
			public Camera.Parameters adjustParameters(int zoom, Camera.Parameters parameters) { return parameters; }
		};
		assertFalse(view.startPreview());
	}

	@Test(timeout = 60000)
	public void camera2OrientationFollowsTheDisplayRotation() {
		useCamera2();
		openScanner();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The back camera's sensor sits at 90 degrees.
		assertEquals(180, CameraController.defaultInstance.getOrientation());
	}

	@Test(timeout = 60000)
	public void zoomPresetSetsTheCameraZoom() throws Exception {
		ScanCameraActivity activity = openScanner();
		Camera camera = startPreview(activity);
		// The third preset is 30 % of the highest zoom index, 10.
		activity.findViewById(R.id.scan_zoom_three).performClick();
		// 30 % of the highest index 10 is index 3, which stands for ratio 130 in setCameraModes.
		assertEquals(3, camera.getParameters().getZoom());
	}

	@Test(timeout = 60000)
	public void flashButtonSwitchesTheTorchAndItsIcon() throws Exception {
		ScanCameraActivity activity = openScanner();
		Camera camera = startPreview(activity);
		activity.findViewById(R.id.btnFlash).performClick();
		// The flash change is applied on the camera thread, so the worker is drained before the
		// parameters are read.
		waitForCameraThread();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.tfit_light_on, shadowOf(activity.flashButton.getDrawable()).getCreatedFromResId());
		// A toggle that worked reports it.
		assertTrue(activity.toggleFlash());
		waitForCameraThread();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		// The second toggle turns the flash off again and brings back the plain light icon.
		assertEquals(R.drawable.tfit_light, shadowOf(activity.flashButton.getDrawable()).getCreatedFromResId());
	}

	@Test(timeout = 60000)
	public void camera2TorchComesOnWithTheNextCaptureResults() throws Exception {
		useCamera2();
		ScanCameraActivity activity = openScanner();
		Camera2Wrapper camera = startCamera2(activity);
		activity.findViewById(R.id.btnFlash).performClick();
		// Each result applies one queued option (the resume's torch off, then this one); these do
		// not report the sensor sensitivity.
		TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
				.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED).build();
		// The first result applies the resume's torch off and the second applies the click's torch
		// on, after which the request builder holds FLASH_MODE_TORCH.
		camera.captureCallback.onCaptureCompleted(camera.captureSession, null, result);
		camera.captureCallback.onCaptureCompleted(camera.captureSession, null, result);
		assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) camera.requestBuilder.get(CaptureRequest.FLASH_MODE));
	}

	@Test(timeout = 60000)
	public void withoutATorchTheFlashButtonSaysSo() throws Exception {
		// Only "off" is listed, so the device offers no torch mode.
		setCameraModes("off");
		ScanCameraActivity activity = openScanner();
		startPreview(activity);
		activity.findViewById(R.id.btnFlash).performClick();
		assertEquals(activity.getString(R.string.flash_not_supported),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The icon stays the off one because the torch never came on.
		assertEquals(R.drawable.tfit_light, shadowOf(activity.flashButton.getDrawable()).getCreatedFromResId());
	}

	@Test(timeout = 60000)
	public void hintsRotateAndTheTimeOutOpensTheTimeOverScreen() {
		ScanCameraActivity activity = openScanner();
		// The guide timer is cancelled so HintRotateTask is driven by hand, and no scheduled run
		// changes the text between reads.
		activity.guideTimer.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Four turns show the three hints, none blank.
		HintRotateTask hints = new HintRotateTask(activity);
		Set<String> shown = new HashSet<>();
		// Four runs must together show exactly the three guide messages; a blank text or a missing
		// message would make the set differ.
		for (int i = 0; i < 4; i++) {
			hints.run();
			shown.add(activity.infoMessageText.getText().toString());
		}
		assertEquals(new HashSet<>(Arrays.asList(activity.getString(R.string.scan_guide_msg_1),
				activity.getString(R.string.scan_guide_msg_2), activity.getString(R.string.scan_guide_msg_3))), shown);

		activity.guideButton.performClick();
		assertEquals(AppGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Running TimeOutTask directly opens the time-over screen and finishes the scanner without
		// waiting for the real timeout.
		new TimeOutTask(activity).run();
		assertEquals(TimeOutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test(timeout = 60000)
	public void closingTheScannerStopsTheHints() {
		ScanCameraActivity activity = openScanner();
		// Destroying the scanner has to cancel guideTimer. A java.util.Timer that has been
		// cancelled throws IllegalStateException on schedule, which the probe below relies on.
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
		// TimeOutActivity is built on its own: OK starts the scanner again, and the guide button
		// opens the guide and finishes this screen.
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
		// The close button only finishes the screen and starts no other activity.
		assertNull(shadowOf(closing).getNextStartedActivity());
	}
}
