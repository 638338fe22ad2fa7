/*
 * Tunes camera parameters and processes preview frames for a ScannerActivity. adjustParameters
 * reads the engine's rules after ensureInitialized. It then applies, in order, a preview size, a
 * focus mode, an IPP override and per-device extra parameters, and returns the same Parameters
 * object. While the activity's permissionGranted is false, onFrame first tries a barcode decode,
 * and a new key resets the session and skips the frame; otherwise the frame goes to the activity's
 * tracker, and a nonzero zoom clears the activity's active flag. getPreviewSize reports the rules'
 * default size, which is also the size that caps the chosen preview area.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import app.AppUtils;
import app.camera.wrapper.CameraController;
import app.camera.wrapper.CameraPreview;
import app.camera.wrapper.CameraWrapper;
import sdk.camera.rules.CameraRules;
import sdk.camera.rules.DeviceProfile;
import app.rules.PointSize;
import app.reader.Engine;

import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the activity's fields directly: permissionGranted, pendingKey, trackerHolder,
 * cameraWrapper and active.
 */
public class CameraOptimizer extends CameraPreview{

    public final ScannerActivity activity;

    public CameraOptimizer(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public Camera.Parameters adjustParameters(int cameraId, Camera.Parameters parameters) {

        Engine engine = Engine.getInstance();
        // The rule loader is read only after this call, and getPreviewSize does the same.
        engine.ensureInitialized();
        CameraRules rules = engine.ruleLoader;

        // Set the camera preview size: after sorting with the rules' comparator, take the first size whose
        // area does not exceed the screen's, otherwise fall back to the first size in the list
        Point resolution = null;
        // Raw driver string, expected as comma-separated WIDTHxHEIGHT entries; null when the
        // driver does not report it.
        String previewSizes = parameters.get("preview-size-values");

        if (previewSizes != null) {
            // Upper-case separators are folded so that an entry like 1280X720 splits the same way
            // as 1280x720.
            String normalized = previewSizes.replaceAll("X", "x");
            Point screen = rules.getDefaultSize();
            // Example: a 1920x1080 default gives an area cap of 2073600 pixels.
            int screenArea = screen.x * screen.y;
            ArrayList<Point> sizes = null;

            // A malformed entry, with no x or with a non-number, throws and ends parsing at once;
            // sizes then holds only the entries parsed before it, unsorted.
            try {
                String[] entries = normalized.split(",");
                sizes = new ArrayList<>();
                for (String entry : entries) {
                    Point size = new PointSize(0, 0);
                    String[] dims = entry.split("x");
                    size.x = Integer.parseInt(dims[0]);
                    size.y = Integer.parseInt(dims[1]);
                    sizes.add(size);
                }
                // Which size matches first below depends entirely on the order this comparator
                // gives.
                Collections.sort(sizes, rules.sizeComparator);
                for (Point size : sizes) {
                    // Example with a 1920x1080 cap: 3840x2160 (8294400) is skipped, and 1920x1080
                    // (2073600) is taken because equality is allowed.
                    if (size.x * size.y <= screenArea) {
                        resolution = size;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.d("CameraOptimizer", "Device has unexpected string resolution format");
            }

            // Reached when no size fits under the cap or parsing failed; the first list entry is
            // then used, and it is in sorted order only if sorting completed.
            if (resolution == null && sizes != null && sizes.size() > 0)
                resolution = sizes.get(0);
        }

        // Used when the string is missing or yields no entries.
        if (resolution == null)
            resolution = new Point(1920, 1080);

        parameters.setPreviewSize(resolution.x, resolution.y);

        // Devices with limited AF support are kept off the continuous focus modes
        boolean applyFixedAF = false;
        DeviceProfile profile = rules.device.profile;

        if (profile != null)
            applyFixedAF = profile.limitedAf;

        if (applyFixedAF)
            Log.v("CameraOptimizer", "Handset model " + Build.MODEL + " has limited AF support, limiting to AUTO setting");

        List<String> focusModes = parameters.getSupportedFocusModes();

        Log.d("CameraOptimizer",  "Available focus modes :" +  focusModes);

        // Each later supported mode overrides the earlier ones
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED ))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);

        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);

        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // Example: with auto and continuous-picture supported, the result is continuous-picture,
        // or auto when the profile marks limited AF.
        if (!applyFixedAF) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        Log.d("CameraOptimizer",  "Selected focus mode: " + parameters.getFocusMode());

        // Turn the IPP mode off where the device profile supports it
        boolean enableIpp = false;

        if (profile != null)
            enableIpp = profile.supportsIpp;

        if (enableIpp) {
            // Vendor-specific keys; get returns null when the device does not report them.
            String ipp = parameters.get("ipp");
            String ippValues = parameters.get("ipp-values");

            // only when both the current IPP value and its allowed values are reported
            if (ipp != null && ippValues != null) {
                // Values outside knownIppValues are only logged. The first value off sets ipp to
                // off and stops the loop, and with no off the setting is left as it was.
                for (String s : ippValues.split(",")) {
                    if (!CameraRules.knownIppValues.contains(s))
                        Log.d("CameraOptimizer",  "Found IPP but ipp-values contained unknown parameter: " + s);
                    else if (s.contentEquals("off")) {
                        parameters.set("ipp", "off");
                        Log.d("CameraOptimizer",  "Found IPP, old value: " + ipp + " new value: " + parameters.get("ipp"));
                        break;
                    }
                }
            }
        }

        // Override parameters for custom models (if any)
        String[] extraParams = null;

        if (profile != null)
            extraParams = profile.extraParams;

        if (extraParams != null) {
            for(String extraParam: extraParams) {
                // Example: the entry zsl=on sets key zsl to value on.
                String[] keyValue = extraParam.split("=");

                // only set if both the key and the value are present
                if (keyValue[0] != null && keyValue[1] != null) {
                    Log.d("CameraOptimizer",  "Setting Camera.Parameters to: " + keyValue[0] + "," + keyValue[1]);

                    // A failing set is logged, and the loop continues with the next entry.
                    try {
                        parameters.set(keyValue[0], keyValue[1]);
                    }
                    catch (Exception ex) {
                        Log.e("CameraOptimizer",  "Device failed to set camera params: " + extraParam);
                    }
                }
            }
        }
        // The same object that was passed in, changed in place.
        return parameters;
    }

    /**
     * Camera errors are ignored.
     */
    @Override
    public void onError(CameraWrapper.ErrorCode error) {
    }

    @Override
    public void onFrame(final byte[] data, int length, int rotation) {
        // Barcode decoding runs only while the activity's permissionGranted flag is false.
        if(!activity.permissionGranted){
            try {
                Result result = AppUtils.decodeBarcode(data, length, rotation);
                if(result!=null){
                    String barcode = AppUtils.cleanText(result.getText());
                    if(!barcode.equals("")){
                        // Both sides are compared after cleanText, but the raw decoded text is
                        // what gets stored as the new pending key.
                        if(!AppUtils.cleanText(activity.pendingKey).equals(barcode)){
                            activity.pendingKey = result.getText();
                            // Returning here means this frame never reaches the tracker.
                            ScannerActivity.resetSession(activity);
                            return;
                        }
                    }
                }
            } catch (Exception ignored){}
        }
        // Also reached after a decode failure, because decode exceptions are swallowed; tracker
        // failures are logged and not rethrown, so the zoom check below still runs.
        try {
            activity.trackerHolder.processFrame(data, length, rotation);
        } catch (final Exception e) {
            Log.e("ScanMBaseActivity", e.toString());
        }

        if (activity.cameraWrapper != null && activity.active) {
            Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>>onPreviewFrame zoom: " + activity.cameraWrapper.getZoom());
            Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>>onPreviewFrame zoom: " + activity.cameraWrapper.getMaxZoom());
            Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>>onPreviewFrame ratios: " + CameraController.defaultInstance.getZoomRatios());
            // Once any zoom above zero is seen, active turns false, and this logging and check
            // stop on later frames until something sets active again.
            if (activity.cameraWrapper.getZoom() > 0) {
                activity.active = false;
            }
        }
    }

    /**
     * cameraId is ignored, so every camera gets the rules' default size.
     */
    @Override
    public Point getPreviewSize(int cameraId) {

        Engine engine = Engine.getInstance();
        engine.ensureInitialized();

        return engine.ruleLoader.getDefaultSize();
    }
}
