/*
 * Robolectric tests that drive ScanCameraActivity by writing a dot path as NUL-terminated ASCII at
 * the start of an NV21 frame and passing the frame to trackerHolder.processFrame. After each frame
 * they idle the main looper, then check the started intent, dialogs, toasts, stored block
 * preferences and the logs and uploads recorded by StubServer. setUp grants permissions, registers
 * one back camera, clears the static camera state, sets scanFlag and opens a fresh screen. The
 * helpers always act on the activity field, so a test that reopens the screen must assign the
 * result to it.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import app.AppUtils;
import app.camera.wrapper.Camera2Wrapper;
import app.camera.wrapper.CameraController;
import app.scanlog.BlockUtils;
import app.sensor.impl.RotationMatrixListener;

import com.eldazo.tfit.controller.CustomMainActivity;
import com.eldazo.tfit.controller.ScanCameraActivity;
import com.eldazo.tfit.controller.WebViewActivity;
import com.eldazo.tifit.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * A dot read on the scan screen, from the reader's frame slot to what the screen does with it,
 * against the server stand-in (dots of stubs/data/server.json).
 */
@RunWith(RobolectricTestRunner.class)
public class DotHandlingTest {
	/**
	 * Tests append a suffix to this prefix; for example "101" gives "GC41.KE.WOM1.v5.00000101".
	 */
	private static final String DOT = "GC41.KE.WOM1.v5.00000";
	private ScanCameraActivity activity;

	/**
	 * The server is started once for the whole class, not once per test.
	 */
	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Both permissions are granted up front so the screen opens without asking for them.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		// One back camera, LEGACY, as a new process sees it.
		CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
		// These are static fields, so they are reset here to keep one test's camera state out of
		// the next.
		CameraController.defaultInstance = null;
		Camera2Wrapper.cameraInfo = new Camera2Wrapper.CameraInfo();
		ScanCameraActivity.scanFlag = "N"; // as home's user camera sets it
		activity = open();
	}

	/**
	 * setup takes the screen through create, start and resume; the guide and timeout timers are
	 * cancelled so they cannot fire while tests idle the looper.
	 */
	private static ScanCameraActivity open() {
		ScanCameraActivity scan = Robolectric.buildActivity(ScanCameraActivity.class).setup().get();
		scan.guideTimer.cancel();
		scan.timeoutTimer.cancel();
		return scan;
	}

	/** A preview frame holding the dot goes to the reader, as CameraOptimizer hands it on. */
	private void scan(String dot) {
		scanPath(DOT + dot);
	}

	private void scanPath(String dotPath) {
		scanPath(dotPath, 320, 240);
	}

	/**
	 * An NV21 buffer holds width*height*3/2 bytes, so 320 by 240 gives 115200 bytes. The path and
	 * its NUL are copied to the start of the luminance plane and the rest stays zero; a path
	 * longer than the buffer makes arraycopy throw. Idling the main looper then runs whatever the
	 * frame handling posted to it.
	 */
	private void scanPath(String dotPath, int width, int height) {
		byte[] nv21 = new byte[width * height * 3 / 2];
		byte[] path = (dotPath + "\0").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(path, 0, nv21, 0, path.length);
		activity.trackerHolder.processFrame(nv21, width, height);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the check gives a value (or true), at most 10 s. */
	private static <T> T await(Callable<T> check) throws Exception {
		// 100 tries with 100 ms sleeps bound the wait at about 10 s. A null or Boolean.FALSE
		// result is retried, so one helper serves both value checks and yes/no checks; after the
		// last try it returns null, which fails the caller's assertion.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Fails if no screen starts within the wait (the intent is null) or if the screen started is
	 * not WebViewActivity; otherwise returns the url extra.
	 */
	private String opened() throws Exception {
		Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	/**
	 * Every expected page URL ends with "?m=" plus the device id.
	 */
	private static String m() {
		return "?m=" + AppUtils.getDeviceId();
	}

	@Test
	public void aKnownOnlineDotOpensItsPageOnce() throws Exception {
		scan("101");
		assertEquals("https://www.service.example/contents/101.html" + m(), opened());
		// The same dot again, while the first is handled, does nothing.
		scan("101");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theSameDotOpensAgainAfterTheFrameSizeChanged() throws Exception {
		// After reset, the same dot in a 640 by 480 frame must open its page again.
		scan("101");
		opened();
		activity.reset();
		scanPath(DOT + "101", 640, 480);
		assertEquals("https://www.service.example/contents/101.html" + m(), opened());
	}

	@Test
	public void theAdminDotOpensOnlyFromTheAdminCamera() throws Exception {
		// A full path rather than DOT plus a suffix.
		String adminDot = "GC41.KE.WOM1.v5.00071979";
		BlockUtils.setBoolean(activity, "adminModeVisible", true);
		// The home buttons' started intents are thrown away and open() builds the scan screen
		// directly, so only what the click left in static or stored state reaches the new screen.
		CustomMainActivity home = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
		home.findViewById(R.id.btn_main_user_camera).performClick();
		shadowOf(home).getNextStartedActivity();
		activity = open();
		scanPath(adminDot);
		// From the user camera, the admin dot leaves no pending reset and starts nothing.
		assertFalse(activity.pendingReset);
		assertNull(shadowOf(activity).getNextStartedActivity());

		home.findViewById(R.id.btn_main_admin_camera).performClick();
		shadowOf(home).getNextStartedActivity();
		activity = open();
		scanPath(adminDot);
		assertEquals("https://www.service.example/admin/index.html" + m(), opened());
	}

	@Test
	public void anOfflineDotIsSavedAndOpensFromTheLocalStoreWithoutTheServer() throws Exception {
		// Offline files but no metadata list.
		((org.json.JSONObject) StubServer.data().getJSONArray("dots").getJSONObject(2).get("info")).remove("metadataLang");
		// With metadataLang removed from the third dot's info, the first scan must still open the
		// page and save the dot; the server is then stopped and a fresh screen must open the same
		// page without it, and the finally block starts the server again for later tests and the
		// class teardown.
		scan("102");
		assertEquals("http://www.service.example/contents/102.html" + m(), opened());
		StubServer.stop();
		try {
			activity = open();
			scan("102");
			assertEquals("http://www.service.example/contents/102.html" + m(), opened());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void anOfflineDotWithoutOfflineFilesOpensItsTarget() throws Exception {
		// The removed offlineFileInfo is kept and put back in finally, so later tests see the data
		// unchanged.
		org.json.JSONObject info = StubServer.data().getJSONArray("dots").getJSONObject(2).getJSONObject("info");
		Object files = info.remove("offlineFileInfo");
		try {
			scan("102");
			assertEquals("http://www.service.example/contents/102.html" + m(), opened());
		} finally {
			info.put("offlineFileInfo", files);
		}
	}

	@Test
	public void anUnknownDotFadesTheUnknownLayerAndTheScannerReadsAgain() throws Exception {
		View layer = activity.findViewById(R.id.unknown_content_layer);
		// On each of the two passes the layer must be animating and visible right after the scan,
		// then gone once pendingReset clears; the second pass shows that the scanner reads again
		// after the reset.
		for (int i = 0; i < 2; i++) {
			scan("999");
			assertNotNull(layer.getAnimation());
			assertEquals(View.VISIBLE, layer.getVisibility());
			assertTrue(await(() -> !activity.pendingReset));
			assertEquals(View.GONE, layer.getVisibility());
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkTheNetworkErrorDialogShows() {
		// A null active network is how ConnectivityManager reports that no network is connected.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		scan("101");
		assertEquals(activity.getString(R.string.networkErrMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aBlockedDotDrawsEachActionOnceACycle() {
		// DOT + "101" is stored in the blockDotList set, and the size of blockActionHistory is
		// recorded after each of five reset-and-scan cycles.
		BlockUtils.putSet(activity, "blockDotList", Collections.singleton(DOT + "101"));
		List<Integer> left = new ArrayList<>();
		int pages = 0;
		for (int i = 0; i < 5; i++) {
			activity.reset();
			scan("101");
			left.add(BlockUtils.getSet(activity, "blockActionHistory").size());
			if (shadowOf(activity).getNextStartedActivity() != null) pages++;
		}
		// The sizes must run 3, 2, 1, 0: one fewer after each of the first four scans. At the
		// fifth scan they are back at 3.
		assertEquals(Arrays.asList(3, 2, 1, 0, 3), left);
		// "unknown" (normal handling) came once in the first cycle, maybe again in the second.
		assertTrue(pages == 1 || pages == 2);
	}

	/**
	 * Expects the update dialog to be the latest one shown right after the scan, then presses its
	 * positive button to start the download.
	 */
	private void download(String dot) {
		scan(dot);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.check_content_update_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void okOnTheDownloadDialogDownloadsUnzipsAndOpensTheContent() throws Exception {
		download("103");
		String index = activity.getFilesDir() + "/contents/103/index.html";
		// The page opened is the unzipped local index path plus the device suffix, and the file
		// must exist on disk.
		assertEquals(index + m(), opened());
		assertTrue(new File(index).exists());
	}

	@Test
	public void aFailedDownloadSaysSo() throws Exception {
		download("104");
		Context context = activity;
		// The failure toast is awaited rather than checked at once, and no page may start.
		assertTrue(await(() -> context.getString(R.string.download_fail).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theScanIsLoggedAndABlockReplyPutsTheDotOnTheBlockList() throws Exception {
		// A phone with both sensors, held upright, on the second scan screen of a new process.
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		// Both sensors are added and the shared listener is cleared before the screens open, so a
		// new listener is built over these sensors.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		RotationMatrixListener.sharedInstance = null;
		open();
		activity = open();
		// Gravity of 9.8 along the y axis means the phone is held upright; with that hold the
		// logged standYN is expected to be "Y".
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.8f, 0f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0f, 20f, -40f}).build());

		scan("105");
		opened();
		assertTrue(await(() -> {
			Set<String> blocked = BlockUtils.getSet(activity, "blockDotList");
			return blocked != null && blocked.contains(DOT + "105");
		}));
		// The newest scan log is taken to be the last entry.
		Map<String, String> log = StubServer.scanLogs().get(StubServer.scanLogs().size() - 1);
		assertEquals(DOT + "105", log.get("dotId"));
		assertEquals(AppUtils.getDeviceId(), log.get("deviceId"));
		assertEquals("Y", log.get("standYN"));
	}

	@Test
	public void theScanLogsLocationRequestEndsWithTheFirstFix() throws Exception {
		LocationManager locations = activity.getSystemService(LocationManager.class);
		// With the network provider enabled, the scan must post a log and leave a pending network
		// location request.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		int before = StubServer.scanLogs().size();
		scan("101");
		opened();
		assertTrue(await(() -> StubServer.scanLogs().size() > before));
		assertFalse(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		// One simulated fix must end the network request, and no GPS request may remain.
		shadowOf(locations).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void aWarnReplyUploadsTheSquarePictureOfTheFrame() throws Exception {
		// The upload is awaited by its index, the count before this scan, so an older upload is
		// not read by mistake.
		int before = StubServer.uploads().size();
		scan("106");
		opened();
		byte[] photo = (byte[]) await(() -> StubServer.uploads().size() > before ? StubServer.uploads().get(before).get("photo") : null);
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(photo));
		// The frame is 320 by 240, so equal sides show the picture was not sent at the frame's
		// shape.
		assertEquals(jpeg.getWidth(), jpeg.getHeight());
	}

	@Test
	public void toggleCyclesTheTargetsFromScanToScan() throws Exception {
		scan("107");
		String first = opened();
		activity = open();
		scan("107");
		String base = "https://www.service.example/contents/107";
		// The targets are compared as sets because the starting target is not fixed; two scans on
		// fresh screens must give both URLs, so the second differs from the first.
		assertEquals(new HashSet<>(Arrays.asList(base + "a.html" + m(), base + "%20b.html" + m())), new HashSet<>(Arrays.asList(first, opened())));
	}

	@Test
	public void langBranchPicksTheTargetOfTheDeviceLanguage() throws Exception {
		scan("108");
		assertEquals("https://www.service.example/contents/en/108.html" + m(), opened());
	}
}
