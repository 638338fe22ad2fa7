/*
 * Runs the scanning screen: onCreate checks the camera permission and, only when it is granted,
 * installs a read listener that alerts on a recognition status. onResume chooses the shared
 * orientation listener named by the "preference_sensor" preference, checks its sensors once, loads
 * per-orientation calibration, registers it with this activity as callback, takes a screen wake
 * lock and starts a fresh ErrorInfo session; onPause undoes the registration and the lock.
 * handleDot turns one recognized dot into a target string in that session, logs the scan, and
 * passes the session to onSessionReady. The UI hooks are empty here and can be overridden.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.AppUtils;
import app.camera.wrapper.CameraController;
import app.camera.wrapper.CameraWrapper;
import app.frame.task.Marker;
import app.reader.Attributes;
import app.reader.Frame;
import app.reader.FramePool;
import app.reader.FrameSlot;
import app.reader.ReadListener;
import app.response.ErrorInfo;
import app.response.ParamMap;
import app.scanlog.BlockUtils;
import app.scanlog.FileUtils;
import app.scanlog.ScanLogWriter;
import app.sensor.BaseOrientationListener;
import app.sensor.DeviceOrientation;
import app.sensor.SensorPreferenceActivity;
import app.sensor.SensorType;
import app.sensor.impl.LegacyOrientationListener;
import app.sensor.impl.RotationMatrixListener;
import app.video.capture.VideoCaptureReader;
import vision.reader.BaseReader;

import com.eldazo.tifit.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implementing Marker lets this activity be stored as a sensor listener's callback, which
 * onSensorChanged casts back to ScannerActivity to set orientation.
 */
public class ScannerActivity extends Activity implements Marker {
    public static final int DEFAULT_FLAGS = 0;

    public Activity activity = null;
    public Context appContext = null;
    /**
     * Frames keyed by dot id; handleDot caches each receipt's frame here and reads it back as the
     * scan log snapshot.
     */
    public FramePool sessionCache = new FramePool();
    /** Static: every handled dot closes the screen, so the TOGGLE positions must outlive it. */
    public static HashMap<Integer, Integer> toggleIndexes = new HashMap<Integer, Integer>();

    public boolean enabled = true;
    public boolean pendingReset = false;
    /**
     * Stays null unless every required permission was granted when onCreate ran.
     */
    public ReadListener scanCallback = null;

    public String[] requiredPermissions = new String[] { Manifest.permission.CAMERA };
    public String[] permissionsSnapshot = new String[] { Manifest.permission.CAMERA };
    public boolean permissionGranted = true;

    /** helper to check to see the scan status */
    public boolean busy = false;

    /**
     * Cleared on every resume and reset; handleDot and resetSession test it only after
     * AppUtils.normalize.
     */
    public String pendingKey = "";
    public FrameSlot pendingTask = null;
    public String[] pendingArgs = new String[] {};
    public CameraWrapper cameraWrapper;
    /**
     * Replaced by a new ErrorInfo on every resume and reset; handleDot writes the dot id into type
     * and the resolved target into message.
     */
    public ErrorInfo session = null;
    public VideoCaptureReader trackerHolder;
    public BaseOrientationListener sensorListener;
    public PowerManager.WakeLock wakeLock;

    /**
     * Written by the registered orientation listener on each sensor event and passed to
     * ScanLogWriter in handleDot.
     */
    public DeviceOrientation orientation;
    public boolean active = true;
    public String tag = "R";

    /**
     * The scan UI types' switch values by ordinal: 1 dot scanning (the default branch), 2 barcode
     * while waiting for a dot, 3 barcode only.
     */
    public static class ActionSwitchMap {
        public static final int[] scanUiTypeMap = new int[] { 1, 2, 3 };
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        appContext = this;
        // One permission not granted is enough to leave ready false.
        boolean ready = true;
        for (String p : requiredPermissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                ready = false;
            }
        }
        if (ready) {
            scanCallback = new ReadListener() {

                @Override
                public void onStarted(Attributes attributes) {
                }

                @Override
                public void onFinished(Attributes attributes) {
                    // a recognition status means the request failed
                    String error = (String) attributes.values.get("ImageRec_Status");
                    if (error != null) {
                        BlockUtils.showAlert(appContext, getString(R.string.title_network), getString(R.string.temporary_failure));
                    }
                }
            };
        }
    }

    @Override
    public void onResume() {
        // reset pending dot action
        pendingKey = "";
        pendingReset = false;

        // Stops the named background service, addressed through an explicit package so only that
        // app's service matches.
        Intent intent = new Intent("com.eldazo.scanner.BGSoundScanListener");
        intent.setPackage("com.eldazo.scanner");
        stopService(intent);

        // Clears the last barcode result held by each reader of the capture reader.
        if (trackerHolder != null) {
            for (final BaseReader r : trackerHolder.readers) {
                r.results.barcode = null;
            }
        }

        // Start listening to the sensor sources again
        SensorType sensorChoice = SensorType.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("preference_sensor", SensorPreferenceActivity.accelerometerName));
        switch (sensorChoice) {
            case ACCELEROMETER:
                // Listeners are shared statics created on first use, so a later activity reuses
                // the listener whose activity and display rotation were captured at that creation.
                if (RotationMatrixListener.sharedInstance == null) RotationMatrixListener.sharedInstance = new RotationMatrixListener(activity);
                sensorListener = RotationMatrixListener.sharedInstance;
                break;
            case ORIENTATION:
                if (LegacyOrientationListener.sharedInstance == null) LegacyOrientationListener.sharedInstance = new LegacyOrientationListener(activity);
                sensorListener = LegacyOrientationListener.sharedInstance;
                break;
            default:
                sensorListener = null;
                break;
        }

        BaseOrientationListener listener = sensorListener;
        // Sensors are only checked once per listener
        boolean available = false;
        // Every type the listener returns needs a non-empty sensor list; if one is missing, a
        // present accelerometer alone still marks it available, e.g. accelerometer present and
        // magnetic field absent gives true.
        if (listener.sensorAvailable == null && listener.activity != null) {
            listener.sensorManager = (SensorManager) listener.activity.getSystemService(Activity.SENSOR_SERVICE);
            available = true;
            for (int sensorType : listener.getSensorTypes()) {
                // ANDing with available keeps one missing type false through the remaining types.
                available = listener.sensorManager.getSensorList(sensorType).size() > 0 && available;
            }
            // fall back to the accelerometer alone
            if (!available) {
                available = listener.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
            }
            listener.sensorAvailable = available;
        }

        if (Boolean.TRUE.equals(listener.sensorAvailable)) {
            // Offsets are zeroed, then each orientation's pitch and roll calibration is read from
            // the listener activity's private preferences, 0 when unstored; onSensorChanged
            // subtracts the entry for the orientation it detects.
            Arrays.fill(listener.pitchOffsets, 0f);
            Arrays.fill(listener.rollOffsets, 0f);

            SharedPreferences sp = listener.activity.getPreferences(Activity.MODE_PRIVATE);
            for (int i = 0; i < DeviceOrientation.values().length; i++) {
                DeviceOrientation orient = DeviceOrientation.values()[i];
                listener.pitchOffsets[orient.ordinal()] = sp.getFloat("net.androgames.level.pitch." + orient.toString(), 0f);
                listener.rollOffsets[orient.ordinal()] = sp.getFloat("net.androgames.level.roll." + orient.toString(), 0f);
            }
            // Fetched again because the availability block above runs only while sensorAvailable
            // is null.
            listener.sensorManager = (SensorManager) listener.activity.getSystemService(Activity.SENSOR_SERVICE);

            // Starts true and is ANDed with each registerListener result, so one failed
            // registration leaves it false; types with no sensor are skipped and leave it
            // unchanged.
            listener.registered = true;
            for (int sensorType : listener.getSensorTypes()) {
                List<Sensor> list = listener.sensorManager.getSensorList(sensorType);
                if (list.size() > 0) {
                    Sensor sensor = list.get(0);
                    listener.registered = listener.sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL) && listener.registered;
                    listener.callback = this;
                }
            }
        }

        // keep the screen on until the pause
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A new lock is made and acquired on each resume, and onPause releases it, so acquire and
        // release pair up per resume and pause.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                ScannerActivity.class.getName());
        wakeLock.acquire();

        session = new ErrorInfo();

        super.onResume();
    }

    /**
     * Clears pending dot state and starts a new session like onResume, without touching sensors or
     * the wake lock.
     */
    public void reset() {
        pendingKey = "";
        pendingReset = false;
        pendingTask = null;
        session = new ErrorInfo();
    }

    /**
     * Busy with an empty session type: hides progress, clears the pending state and returns
     * without notifying. Busy with a type: hides progress and delivers the session. Idle: empties
     * type and message, then delivers the session to onSessionReady.
     */
    public static void resetSession(ScannerActivity me) {
        if (me.busy) {
            boolean identical = AppUtils.normalize(me.session.type).equals("");
            me.showProgress(false);
            if (identical) {
                me.pendingReset = false;
                me.pendingTask = null;
                return;
            }
        } else {
            me.session.type = "";
            me.session.message = "";
            AppUtils.normalize(me.pendingKey);
        }
        me.onSessionReady(me.session);
    }

    /**
     * Resets and drops the capture reader, then stops the shared controller's preview if a camera
     * wrapper was held; each part is skipped once its field is null, so a second call does
     * nothing.
     */
    public final void releaseResources() {
        if (trackerHolder != null) {
            trackerHolder.reset();
            trackerHolder = null;
        }
        if (cameraWrapper != null) {
            if (CameraController.defaultInstance != null) {
                CameraController.defaultInstance.stopPreview();
            }
            cameraWrapper = null;
        }
    }

    /**
     * Empty here and overridable; handleDot and resetSession call showProgress(false) and
     * onSessionReady(session).
     */
    public void showProgress(boolean visible) {
    }

    public void onCancelled() {

    }

    public void onScanFinished() {

    }

    public void onSessionReady(ErrorInfo result) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
            case 2:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The next resume registers the listener and takes a new wake lock.
        if (sensorListener != null) {
            // unregisterListener with only the listener removes it from every sensor it was
            // registered for.
            sensorListener.sensorManager.unregisterListener(sensorListener);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onPause();
    }

    /**
     * Turns one recognized dot into a session result: reads its attributes, caches its frame,
     * works out the camera angle, resolves the target for TOGGLE and LANG_BRANCH actions, writes a
     * scan log, and delivers the session unless busy with no pending key.
     */
    public final void handleDot(FrameSlot receipt, ParamMap attributes) {
        showProgress(false);

        String dotId = attributes.getString("dotId");
        int dotSeq = attributes.getInt("dotSeq");
        String displayTitle = attributes.getString("dotTitle");

        String displayDescription = attributes.getString("dotDesc");
        String queryString = attributes.getString("serviceTarget");
        String signalYn = attributes.getString("odroidSignalYn");
        String displayMode = attributes.getString("displayOrientation");
        String usePasswdYn = attributes.getString("usePasswdYn");
        String projectName = attributes.getString("projectNm");
        String sampleImgPath = attributes.getString("sampleImgPath");
        // Unchecked cast; a value of another type throws ClassCastException when its elements are
        // used as maps.
        List<HashMap<String, Object>> offlineFiles = (List<HashMap<String, Object>>) attributes.get("offlineFileInfo");
        String actionType = "";
        String offlineUri = "";
        {
            // Only the first offline entry is read. Without entries, actionType and offlineUri
            // stay empty, so neither branch below applies.
            if (offlineFiles != null && offlineFiles.size() > 0) {
                actionType = (String) offlineFiles.get(0).get("actionTy");
                String offlineTy = (String) offlineFiles.get(0).get("contentTy");
                offlineUri = (String) offlineFiles.get(0).get("fileConnectUri");
            }
        }

        SimpleDateFormat workDate = FileUtils.workDate;
        try {
            workDate.format(new Date());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Frame frame = receipt.getFrame();

        Frame snapshot = null;
        int orientationAngle = 0;

        if (frame != null) {
            // Cached under the symbol source's dot id and read straight back, so the snapshot is
            // whatever the pool holds for that id.
            sessionCache.cacheFrame(receipt.symbol.source.dotId, frame);
            snapshot = sessionCache.frames.get(receipt.symbol.source.dotId);
            if (cameraWrapper != null) {
                CameraController controller = CameraController.defaultInstance;
                // Camera orientation minus display rotation in degrees, with 90 when no controller
                // exists; e.g. 90 - 1*90 = 0 for ROTATION_90, while ROTATION_270 gives 90 - 270 =
                // -180, since Java's % keeps the sign.
                orientationAngle = ((controller != null ? controller.getOrientation() : 90) - getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;
            }
        }

        // When disabled, queryString stays the serviceTarget attribute.
        if (enabled) {
            if (AppUtils.normalize(actionType).equals("TOGGLE")) {
                // pick the next of the "|%|" separated options on every scan of this dot
                String[] optionArray = offlineUri.split(Pattern.quote("|%|"));
                // toggleIndexes holds the next option index for each dotSeq. A missing entry gives
                // the string "null", which fails parsing, is logged, and leaves the index at 0.
                String storedIndex = String.valueOf(toggleIndexes.get(dotSeq));
                int toggleIndex, optionIndex;
                toggleIndex = 0;
                try {
                    String indexText = storedIndex.trim();
                    if (!indexText.equals("")) toggleIndex = Integer.parseInt(indexText);
                } catch (Exception e) {
                    Log.e("trimNumber", e.toString());
                }
                try {
                    // For example, index 5 with 3 options picks optionArray[2].
                    optionIndex = toggleIndex % optionArray.length;
                    queryString = optionArray[optionIndex];

                } catch (Exception ex) {
                    Log.e("CommonUtil", ex.toString());
                    // A value made only of separators splits into no options, so the modulo by
                    // zero throws and the target becomes null.
                    queryString = null;
                }
                // The counter grows on every scan, even after a failed pick, and wraps only
                // through the modulo; with 2 options, stored 0, 1, 2 pick options 0, 1, 0.
                toggleIndex += 1;
                toggleIndexes.put(dotSeq, toggleIndex);
            } else if (AppUtils.normalize(actionType).equals("LANG_BRANCH")) {
                // defaultLangCd is used as a regular expression and each match is replaced by the
                // device language code; the new path is kept only when the original does not exist
                // as a file.
                String newQueryString = queryString.replaceAll(attributes.getString("defaultLangCd"), BlockUtils.getLanguageCode(appContext));
                if (!new File(queryString).exists()) {
                    queryString = newQueryString;
                }
            }
        }

        ErrorInfo outcome = null;
        // Both branches use the shared session object, so outcome is session itself.
        if (receipt.symbol.symbology.getLabel().equals("Image Talbemex") ||
                receipt.symbol.symbology.getLabel().equals("Audio Talbemex")) {
            outcome = session;
        } else {
            outcome = session;
            AppUtils.normalize(receipt.symbol.symbology.getLabel());
        }

        // message may be null after a failed TOGGLE pick.
        outcome.type = dotId;
        outcome.message = queryString;

        // Logs the scan with the cached snapshot, the computed angle and the last orientation the
        // sensor listener reported.
        new ScanLogWriter(activity, appContext,
                attributes.getString("dotId"), "Y",
                snapshot, orientationAngle, orientation).execute();

        // While busy with no pending key the result stays in session without notifying; otherwise
        // onSessionReady receives it.
        if (busy && AppUtils.normalize(pendingKey).equals(""))
            return;
        AppUtils.normalize(pendingKey);
        onSessionReady(session);
    }
}
