/*
 * Holds camera state that the whole app shares in static fields: a default preview size, the
 * preview format the last open reported, and a default instance. It also decides statically which
 * camera API path applies. The instance methods on the base class are overridden by wrappers such
 * as CameraWrapper2, which runs the legacy camera on a worker thread. The base getPreviewSize
 * simply returns the shared default. usesCamera2 is true only when the default instance is a
 * Camera2Wrapper and prefersCamera2 also agrees, so the device catalog can veto Camera2 even for
 * that instance.
 */
package app.camera.wrapper;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;

import app.frame.devices.DeviceCatalog;
import app.frame.devices.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraController {
	
    public static Point defaultPreviewSize;
    /**
     * Written by CameraWrapper2 after a successful open, from the parameters the camera actually
     * accepted.
     */
    public static int previewFormat;
    public static CameraController defaultInstance;
    
    /**
     * CameraWrapper2 calls this to adjust parameters during open and to report IO errors, so it
     * must be set before an open request is handled.
     */
    public CameraWrapper errorListener;    
    /**
     * Each task runs on the camera worker thread once an open completes, and exceptions from a
     * task are swallowed.
     */
    public List<FrameTask> previewListeners = new ArrayList<FrameTask>();

    public boolean isTorchSupported() {
        throw null;
    }

    public void setTorch(boolean enable) {
        throw null;
    }

    /**
     * CameraWrapper2 compares this against the texture of an open request; an IO failure is
     * reported only when the two are the same object.
     */
    public SurfaceTexture surfaceTexture;

    public void stopPreview() {
        throw null;
    }
    
    // Returns false for models listed in the device catalog for the running SDK level
    public static boolean prefersCamera2() {
        int sdkVersion = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        Iterator<DeviceInfo> iterator = DeviceCatalog.devices.iterator();
        while (iterator.hasNext()) {
            DeviceInfo device = iterator.next();
            // Matching is by substring, so a catalog entry "SM-G900" also matches a running model
            // "SM-G900F".
            if (!model.contains(device.model))
                continue;
            int deviceSdk = device.sdkVersion;
            // A catalog SDK of -1 matches every SDK level; any other value must equal the running
            // level for the entry to apply.
            if (deviceSdk != -1 && deviceSdk != sdkVersion)
                continue;
            return false;
        }
        // When no catalog entry matches, the answer is whatever camera initialisation reports, and
        // that runs again on every call.
        return Camera2Wrapper.cameraInfo.initCameras();
    }

    public boolean isSmoothZoomSupported() {
        throw null;
    }
    
    public static boolean usesCamera2() {
        if(defaultInstance instanceof Camera2Wrapper) {
            return CameraController.prefersCamera2();
        }
        return false;
    }

    /**
     * Device quirk switch for PreviewTransformer's aspect correction. No model in the catalogs
     * needs it, so the preview is scaled as reported.
     */
    public static boolean correctsAspectRatio() {
        return false;
    }
    

    public void setZoom(int value) {
        throw null;
    }

    public int getOrientation() {
        throw null;
    }

    public Point getPreviewSize() {
        return defaultPreviewSize;
    }

    public void autoFocus() {
        throw null;
    }

    public boolean isZoomSupported() {
        throw null;
    }

    public int getZoom() {
        throw null;
    }

    public List<Integer> getZoomRatios() {
        throw null;
    }

    public int getMaxZoom() {
        throw null;
    }

}
