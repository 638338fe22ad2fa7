/*
 * Camera2Wrapper is a Camera2-backed CameraController that keeps per-camera facts in one static
 * CameraInfo table and changes the live capture request through a shared requestBuilder.
 * initCameras builds the table once from the CameraManager, covering characteristics, sensitivity
 * limits and, for the first camera, a list of zoom steps. loadCameraDetails adds flash, edge,
 * output-size and back-camera details for the levels it marks. setZoom writes a crop region
 * straight into the repeating request. setTorch and autoFocus only enqueue CaptureOptions, which
 * onCaptureCompleted applies one per completed capture on backgroundHandler. stopPreview closes
 * the session, device and reader and resets the table, so the next initCameras rebuilds it.
 */
package app.camera.wrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import com.eldazo.scanm.service.wrapper.camera.CameraInitProvider;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Camera controller backed by the Android Camera2 API.
 */
@TargetApi(21)
public class Camera2Wrapper extends CameraController {

    private static final String TAG = "com.eldazo.scanm.service.wrapper.camera.Camera2Wrapper";

    // percentage taken off the upper sensor sensitivity limit, 0 disables it
    public static int isoLimitPercent = 70;
    /**
     * Static, so every instance reads and writes the same camera table; stopPreview clears most of
     * its fields rather than replacing the object.
     */
    public static CameraInfo cameraInfo = new CameraInfo();
    public static Surface previewSurface;
    /**
     * Closed and set to null by stopPreview after the camera itself is closed.
     */
    public ImageReader imageReader;
    public MediaScannerConnection mediaScanner;
    /**
     * Maximum number of images the reader may hold at once; it is also passed into each
     * ReaderConfig.
     */
    public int maxImages = 4;
    /**
     * Direct buffer reused for packed YUV frames; it is replaced only when a frame needs more
     * capacity than it has.
     */
    public ByteBuffer yuvBuffer = null;
    public ReaderConfig readerConfig;
    public Surface outputSurface;
    /**
     * Starts at 0 and keeps the last reported sensitivity, so results that omit the value reuse
     * the previous reading.
     */
    public Integer lastSensitivity = 0;
    /**
     * pending camera options
     */
    public ConcurrentLinkedQueue<CaptureOption> pendingOptions = new ConcurrentLinkedQueue<>();
    /**
     * Shared by setZoom and the capture callback; each change mutates this builder and then builds
     * a fresh repeating request, so earlier settings carry over into later requests.
     */
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // A result that does not report the sensitivity keeps the last reading.
            Integer reported = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (reported != null) lastSensitivity = reported;
            int sensitivity = lastSensitivity;
            // raise the sensitivity limit when the camera reports well above it
            Integer[] limits = cameraInfo.sensitivityLimits;
            if (limits != null) {
                int selected = cameraInfo.selectedCameraId;
                // Example: with a limit of 960, a reported 1200 passes 960 + 200 < 1200 and
                // becomes the new limit, while a reported 1100 leaves it at 960. The bounds check
                // skips the update when no camera is selected.
                if (selected != -1 && limits.length > selected && limits[selected] + 200 < sensitivity) {
                    cameraInfo.sensitivityLimits[cameraInfo.selectedCameraId] = sensitivity;
                }
            }

            Integer af_state = result.get(CaptureResult.CONTROL_AF_STATE);
            // A result without an AF state returns here, so queued options wait for a later result
            // that reports one.
            if (af_state == null) {
                return;
            }
            switch (af_state) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    break;
                default:
                    break;
            }

            // apply one queued option per completed capture
            if (!pendingOptions.isEmpty()) {
                // The queue is first in, first out, so options take effect in the order they were
                // added, at one per completed capture.
                CaptureOption pendingOption = pendingOptions.remove();
                // The builder keeps this value, so every later request built from it still carries
                // the option.
                requestBuilder.set(pendingOption.key, pendingOption.value);
                try {
                    // Replaces the repeating request with the same callback, which keeps this
                    // completion handler running for the new request.
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException | IllegalStateException | NullPointerException ioe) {
                    // The option has already been removed from the queue and written to the
                    // builder, so a failed submit is not retried; the value only goes out with the
                    // next successful build.
                    Log.v(TAG, "Caught exception while setting camera option", ioe);
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }
    };


    /**
     * Camera capture member variables
     */
    public HandlerThread backgroundThread = null;
    /**
     * Used for repeating requests and the image listener; closeCamera quits its thread and clears
     * it.
     */
    public Handler backgroundHandler = null;
    public CameraDevice cameraDevice = null;
    public CameraCaptureSession captureSession = null;

    @Override
    public int getMaxZoom() {
        // After initCameras this holds the last index of zoomRatios, not the magnification, so
        // callers get a step count.
        return cameraInfo != null ? (int) cameraInfo.maxZoom : 0;
    }

    @Override
    public int getZoom() {
        // Index into zoomRatios, not a ratio.
        return cameraInfo != null ? cameraInfo.currentZoom : 0;
    }

    @Override
    public List<Integer> getZoomRatios() {
        return cameraInfo != null && cameraInfo.zoomRatios != null ? cameraInfo.zoomRatios : null;
    }

    @Override
    public boolean isTorchSupported() {
        // Reads the entry for the first camera slot, not for selectedCameraId.
        return cameraInfo != null && cameraInfo.flashAvailable != null ? cameraInfo.flashAvailable[0] : false;
    }

    @Override
    public boolean isZoomSupported() {
        return cameraInfo != null ? cameraInfo.zoomSupported : false;
    }

    @Override
    public void setZoom(int zoom) {
        // selectedCameraId stays -1 until loadCameraDetails picks a back-facing camera.
        if (cameraInfo.selectedCameraId == -1) {
            Log.e(TAG, "camera no loading");
            return;
        }
        if (cameraInfo.zoomRatios == null) {
            Log.e(TAG, "zoom not supported");
            return;
        }

        // Valid indexes run from 0 to size - 1; with 41 ratios, 41 or any negative value throws
        // here instead of being clamped.
        if (zoom < 0 || zoom >= cameraInfo.zoomRatios.size()) {
            Log.e(TAG, "invalid zoom value" + zoom);
            throw new RuntimeException();
        }
        // Ratios are stored as percentages, so 150 gives a factor of 1.5.
        float factor = cameraInfo.zoomRatios.get(zoom).intValue() / 100.0f;

        if (cameraInfo.characteristics == null) {
            return;
        }
        Rect rect = cameraInfo.characteristics[cameraInfo.selectedCameraId].get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int cx = rect.width() / 2;
        int cy = rect.height() / 2;
        // Example: an active array of 4000 by 3000 at factor 2 gives centre (2000, 1500), half
        // sizes 1000 and 750, and a crop of (1000, 750, 3000, 2250).
        int dx = (int) (rect.width() / (2.0 * factor));
        int dy = (int) (rect.height() / (2.0 * factor));
        Rect cropArea = new Rect(cx - dx, cy - dy, cx + dx, cy + dy);

        // Recorded before the request is sent, so getZoom reports the new index even if the submit
        // below fails.
        cameraInfo.currentZoom = zoom;

        try {
            // With no open device only currentZoom changes; the crop is not applied until a later
            // request uses it.
            if (cameraDevice != null) {
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropArea);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);

            }
        } catch (Exception e) {
            Log.e(TAG, "failed to set zoom");
            Log.e(TAG, "message: " + e.getMessage());
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSmoothZoomSupported() {
        return true;
    }

    // store camera variables, as well as processing if the device is a supported, unsupported or at least possible to support
    public static class CameraInfo {
        /**
         * Maps display rotation constants to degrees for computeDisplayRotation.
         */
        public final SparseIntArray orientations = new SparseIntArray();
        /**
         * Acts as the built flag for initCameras: a null value makes it rebuild every table, and
         * stopPreview and a CameraAccessException set it back to null.
         */
        public int[] hardwareLevels = null;
        public int[] cameraIds = null;
        public int selectedCameraId = -1;
        public boolean[] flashAvailable = null;
        public CameraManager cameraManager = null;
        public Range<Integer>[] sensitivityRanges = null;
        /**
         * Derived from each camera's sensitivity range in initCameras and raised by the capture
         * callback when readings run far above it.
         */
        public Integer[] sensitivityLimits = null;
        public boolean[] unsupported;
        public boolean[] edgeAvailable;
        public CameraCharacteristics[] characteristics = null;
        public Surface probeSurface;
        public boolean zoomSupported = false;
        /**
         * Holds the reported maximum magnification at first; initCameras then overwrites it with
         * the last zoomRatios index.
         */
        public float maxZoom = 0;
        /**
         * Zoom steps in percent, starting at 100 and ending at the maximum magnification times
         * 100.
         */
        public ArrayList<Integer> zoomRatios = null;
        public int currentZoom = 0;
        public List<Size>[] outputSizes;
        public Rect[] activeArraySizes = null;

        {
            /**
             * ORIENTATIONS.  Used to determine camera orientation for
             * general capture, as well as display correction.
             */
            orientations.append(Surface.ROTATION_0, 0);
            orientations.append(Surface.ROTATION_90, 90);
            orientations.append(Surface.ROTATION_180, 180);
            orientations.append(Surface.ROTATION_270, 270);
        }

        /**
         * Logs the hardware level of the camera and, for the levels this class marks,
         * records flash, edge mode, active array and output size details and picks the
         * first matching back facing camera.
         */
        public final void loadCameraDetails(int cameraId, StreamConfigurationMap map) {
            // An unreported level counts as LEGACY.
            int level = getIntCharacteristic(cameraId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            // Details are recorded only for levels that isUnsupportedLevel marks, FULL and on N or
            // later LEVEL_3 and above; any other level is only logged.
            if (isUnsupportedLevel(level)) {
                Log.e(TAG, "Camera2 Id: " + cameraId + ", Level: " + Integer.toString(level) + " is an unsupported camera");

                //get if flash is supported
                Boolean available = characteristics != null ? characteristics[cameraId].get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : null;
                // A missing flash entry counts as no flash.
                flashAvailable[cameraId] = available == null ? false : available;

                boolean isAvailable = false;
                if (characteristics != null) {
                    try {
                        int[] outputEdgeModes = characteristics[cameraId].get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
                        if (outputEdgeModes != null) {
                            for (Integer edgeMode : outputEdgeModes) {
                                if (edgeMode != null && edgeMode == CameraCharacteristics.EDGE_MODE_OFF) {
                                    // True only when EDGE_MODE_OFF is among the modes the camera
                                    // lists.
                                    isAvailable = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // treated as not available
                    }
                }
                edgeAvailable[cameraId] = isAvailable;

                activeArraySizes[cameraId] = characteristics != null ? characteristics[cameraId].get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;

                // Sizes are for the current previewFormat, so they must be reloaded if that format
                // changes; map must not be null.
                outputSizes[cameraId] = Arrays.asList(map.getOutputSizes(CameraController.previewFormat));
                // An unreported facing defaults to front, so such a camera is never selected
                // below.
                int facing = getIntCharacteristic(cameraId, CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
                // The first back-facing camera whose map supports probeSurface wins; later matches
                // are skipped because selectedCameraId is no longer -1.
                if (selectedCameraId == -1 && facing == CameraCharacteristics.LENS_FACING_BACK && map.isOutputSupportedFor(probeSurface)) {
                    selectedCameraId = cameraId;
                }
            } else {
                Log.i(TAG, "Camera2 Id: " + cameraId + ", Level: " + Integer.toString(level) + " is acceptable camera");
            }
        }

        /**
         * Returns true when at least one camera has a level that isUnsupportedLevel marks, and
         * false when the manager is missing, no cameras are listed or access fails.
         */
        public boolean initCameras() {
            boolean anyUnsupported = false;

            // ensure cameraManager exists
            if (cameraManager == null)
                cameraManager = (CameraManager) CameraInitProvider.instance.context.getSystemService(Context.CAMERA_SERVICE);
            // Reports Error_Camera_Not_Available through the default controller's listener before
            // giving up.
            if (cameraManager == null) {
                ((Camera2Wrapper) CameraController.defaultInstance).onCameraError(null, CameraWrapper.ErrorCode.Error_Camera_Not_Available);
                return false;
            }

            // identify hardware support levels for all cameras
            try {
                if (hardwareLevels == null) {
                    String[] cameraIds;
                    cameraIds = cameraManager.getCameraIdList();
                    // A null or empty ID list leaves every table null, so no camera can be
                    // selected later.
                    if (cameraIds != null && cameraIds.length != 0) {
                        unsupported = new boolean[cameraIds.length];
                        this.cameraIds = new int[cameraIds.length];
                        characteristics = new CameraCharacteristics[cameraIds.length];
                        hardwareLevels = new int[cameraIds.length];
                        sensitivityRanges = new Range[cameraIds.length];
                        sensitivityLimits = new Integer[cameraIds.length];
                        activeArraySizes = new Rect[cameraIds.length];
                        outputSizes = new List[cameraIds.length];
                        for (int i = 0; i < cameraIds.length; i++) {
                            // Camera IDs are parsed as integers; getIntCharacteristic indexes
                            // characteristics by this id, which matches the array slot only when
                            // the IDs run 0, 1, 2 and so on.
                            int id = Integer.parseInt(cameraIds[i]);
                            this.cameraIds[i] = id;
                            this.characteristics[i] = cameraManager.getCameraCharacteristics(Integer.toString(id));
                            int level = getIntCharacteristic(id, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);

                            boolean unsupportedCamera = isUnsupportedLevel(level);
                            unsupported[i] = unsupportedCamera;

                            sensitivityRanges[i] = characteristics[i].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                            if (sensitivityRanges[i] != null) {
                                if (Camera2Wrapper.isoLimitPercent > 0) {
                                    float upperBound = sensitivityRanges[i].getUpper();
                                    // Takes isoLimitPercent off the upper sensitivity bound: an upper
                                    // bound of 3200 at 70 gives 3200 - 2240 = 960.
                                    sensitivityLimits[i] = (int) (upperBound - ((Camera2Wrapper.isoLimitPercent / 100.0f) * upperBound));
                                } else {
                                    // With isoLimitPercent at 0 or below, the limit is the full
                                    // upper bound.
                                    sensitivityLimits[i] = sensitivityRanges[i].getUpper();
                                }
                            }

                            // The zoom table is built from the first camera only and shared by all
                            // of them.
                            if (i == 0) {
                                // A missing value gives 0, which marks zoom as unsupported.
                                this.maxZoom = characteristics[id].get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) != null ? characteristics[id].get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) : 0;
                                this.zoomSupported = maxZoom > 0;
                                if (zoomSupported) {
                                    this.zoomRatios = new ArrayList<>();

                                    zoomRatios.add(100);

                                    // twenty zoom steps per doubling of the magnification
                                    double preciseFactor = Math.log(maxZoom + 1e-11) * 20.0 / Math.log(2);

                                    int zoomSteps = (int) preciseFactor;

                                    double scale = 1;
                                    // For 4 over 40 steps each factor is about 1.0353; the loop
                                    // adds 39 values from 103 up to about 387, and 400 is appended
                                    // after it, giving 41 entries.
                                    double scaleFactor = Math.pow(maxZoom, 1.0 / zoomSteps);

                                    for (int j = 0; j < zoomSteps - 1; j++) {
                                        scale *= scaleFactor;
                                        zoomRatios.add((int) (100 * scale));
                                    }

                                    // The exact maximum is appended rather than computed, so
                                    // rounding in the loop never leaves the last step short. A
                                    // maximum of 1.0 gives zero steps, skips the loop and yields
                                    // [100, 100].
                                    zoomRatios.add((int) (maxZoom * 100));

                                    // From here on maxZoom is the last valid setZoom index, 40 in
                                    // the example above.
                                    this.maxZoom = zoomRatios.size() - 1;

                                } else {
                                    this.zoomRatios = null;
                                }
                            }
                        }
                    }
                }

                // find if any camera is marked unsupported
                if (unsupported != null) {
                    for (int i = 0; i < unsupported.length; i++) {
                        // Stops at the first marked camera, so the result is true if any entry is
                        // true.
                        anyUnsupported = unsupported[i];
                        if (anyUnsupported == true)
                            break;
                    }
                }

                computeDisplayRotation();
            } catch (CameraAccessException e) {
                // eat it, and build the tables again on the next call
                hardwareLevels = null;
            }
            return anyUnsupported;
        }

        /**
         * Gets the CAMERA_SENSOR_ORIENTATION and adjusts it by the rotation
         * from how the display is oriented
         */
        public int computeDisplayRotation() {
            boolean counterClockWise = false;
            int displayRotation = ((WindowManager) CameraInitProvider.instance.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

            // Uses the first camera's sensor orientation and facing, not the selected camera's.
            int baseRotation = characteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);
            int adjustment = orientations.get(displayRotation);
            if (characteristics[0].get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                counterClockWise = true;

            int signedAdjustment = (counterClockWise == true) ? -adjustment : adjustment;

            // Example: a sensor at 90 with the display at ROTATION_90 gives 180 for a back camera
            // and (90 - 90 + 360) % 360 = 0 for a front camera; adding 360 keeps the sum
            // non-negative before the modulo.
            int displayAdjustedOrientation = (baseRotation + signedAdjustment + 360) % 360;
            return displayAdjustedOrientation;
        }

        /**
         * returns the camera's reported value int or the default if unreported
         *
         * @param cameraId     the camera2 camera id
         * @param key          the camera2 key to get
         * @param defaultValue the default value to return if the camera2 camera didn't explicitly set a value
         * @return int value of key or the default if unreported
         */
        public final int getIntCharacteristic(int cameraId, CameraCharacteristics.Key<Integer> key, int defaultValue) {
            // Falls back to defaultValue when the table has not been built or the key is not
            // reported.
            if (characteristics != null) {
                Integer value = characteristics[cameraId].get(key);
                if (value != null) {
                    return value;
                }
            }
            return defaultValue;
        }

        public final boolean isUnsupportedLevel(int hardwareLevel) {
            // LIMITED and LEGACY give false; FULL gives true, and on N and later so do LEVEL_3 and
            // any higher level constant.
            boolean unsupportedCamera = hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hardwareLevel >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);
            return unsupportedCamera;
        }
    }

    /**
     * simple class used to queue options to be set on the `CaptureSession`
     */
    public class CaptureOption {
        /**
         * Applied by the capture callback through requestBuilder.set, then resubmitted as the
         * repeating request.
         */
        public CaptureRequest.Key<Integer> key;
        public int value;

        public CaptureOption(CaptureRequest.Key<Integer> key, int value) {
            this.key = key;
            this.value = value;
        }
    }

    @Override
    public void stopPreview() {
        // Closes the session and device first, then the reader. The reset below forces initCameras
        // to rebuild; cameraIds, edgeAvailable, activeArraySizes, outputSizes and probeSurface
        // keep their values.
        closeCamera(null);
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (cameraInfo != null) {
            cameraInfo.hardwareLevels = null;
            cameraInfo.selectedCameraId = -1;
            cameraInfo.flashAvailable = null;
            cameraInfo.cameraManager = null;
            cameraInfo.unsupported = null;
            cameraInfo.characteristics = null;
            cameraInfo.sensitivityRanges = null;
            cameraInfo.sensitivityLimits = null;
            cameraInfo.zoomSupported = false;
            cameraInfo.maxZoom = 0;
            cameraInfo.currentZoom = 0;
            cameraInfo.zoomRatios = null;
        }

        if (mediaScanner != null) {
            mediaScanner.disconnect();
            mediaScanner = null;
        }
    }

    @Override
    public int getOrientation() {
        return cameraInfo.computeDisplayRotation();
    }

    @Override
    public void setTorch(boolean on) {
        // Only queued; the torch changes after the next completed capture that reports an AF
        // state.
        pendingOptions.add(new CaptureOption(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
    }

    @Override
    public void autoFocus() {
        Log.v(TAG, "AF: Triggering center focus");
        // switch to auto focus, then back to continuous focus
        pendingOptions.add(new CaptureOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
        // Queued behind AUTO, so the switch back to continuous focus happens one completed capture
        // after auto focus is set.
        pendingOptions.add(new CaptureOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    /**
     * The listener is told the code even when no throwable is given; only the log line depends on
     * e.
     */
    public void onCameraError(Throwable e, CameraWrapper.ErrorCode code) {
        if (e != null)
            Log.e(TAG, "Camera Error", e);
        if (errorListener != null)
            errorListener.onError(code);
    }

    public void closeCamera(String tag) {
        Log.d(TAG, "Closing the camera");

        if (backgroundHandler != null)
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        backgroundHandler.removeCallbacks(this);
                    } catch (Exception e) {
                        // eat it
                    }
                }
            });

        // The session is closed before the device. The queue is cleared so options meant for this
        // session are not applied to the next one.
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (pendingOptions != null) {
                pendingOptions.clear();
            }
            // With no background thread this call throws, the catch below swallows it, and
            // backgroundHandler keeps its value.
            backgroundThread.quitSafely();
            backgroundHandler = null;
            backgroundThread = null;
        } catch (Exception ex) {
            // eat it
        }
    }

    /**
     * Holds the reader settings and the in-flight image count. inFlight starts at 0, and maxImages is always replaced by the
     * constructor argument.
     */
    public static abstract class ReaderConfig {
        public int inFlight = 0;
        public int maxImages = 4;

        public ReaderConfig(int maxImages) {
            this.maxImages = maxImages;
            inFlight = 0;
        }
    }


}
