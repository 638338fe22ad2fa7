package app.camera.wrapper;

import android.content.Context;
import android.graphics.Point;

import com.eldazo.scanm.service.wrapper.camera.CameraInitProvider;
import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;

/**
 * Constructing a preview picks the controller type: Camera2Wrapper when prefersCamera2() is
 * true, CameraWrapper2 otherwise. A controller is created only if none exists, and an existing one
 * of the other type fails the cast.
 */
public abstract class CameraPreview extends CameraWrapper {

	public abstract Point getPreviewSize(int cameraId);

	public CameraPreview() {
		if (CameraController.prefersCamera2()) {
			Context context = CameraInitProvider.instance.context;
			if (CameraController.defaultInstance == null) {
				CameraController.defaultInstance = new Camera2Wrapper();
			}
			Camera2Wrapper cameraController = (Camera2Wrapper) CameraController.defaultInstance;
		} else {
			Context context = CameraInitProvider.instance.context;
			if (CameraController.defaultInstance == null) {
				CameraController.defaultInstance = new CameraWrapper2();
			}
			CameraWrapper2 cameraController = (CameraWrapper2) CameraController.defaultInstance;
		}
		// The newest preview replaces any earlier error listener.
		CameraController.defaultInstance.errorListener = this;

		final SurfaceViewHolder holder = SurfaceViewHolder.getInstance();

		if (holder != null) {
			CameraSurfaceView instance = holder.surfaceView;
			// An existing surface view that is not released is reopened. A missing or released one
			// is left as it is.
			if (instance == null || instance.released) {
			} else {
				instance.reopen();
			}
		}
	}
}
