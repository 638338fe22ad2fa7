/*
 * Holds one lazily created, process-wide holder for the camera surface view, which CameraPreview
 * reopens when present and not released.
 */
package app.camera.wrapper;

import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;

public class SurfaceViewHolder {
    public static SurfaceViewHolder getInstance() {
        if (instance == null) {
            instance = new SurfaceViewHolder();
        }
        return instance;
    }

    public static SurfaceViewHolder instance;

    public CameraSurfaceView surfaceView;
}
