/*
 * Abstract base for a camera client that receives frames and errors and adjusts parameters; torch
 * and zoom calls are forwarded to CameraController.defaultInstance.
 */
package app.camera.wrapper;

import android.hardware.Camera;

public abstract class CameraWrapper {
	public abstract void onFrame(byte[] previewFrame, int frameWidth, int frameHeight);

	public abstract void onError(ErrorCode error);

	public abstract Camera.Parameters adjustParameters(int currentZoom, Camera.Parameters parameters);

	public enum ErrorCode {
		None,
		Error_IO_Exception,
		Error_Camera_Not_Available,
		Error_Camera_Access_Exception,
		Error_No_Cameras_Available,
		Error_Camera_Already_Open,
		Error_Camera_Disconnected,
		Error_Camera_Capture_Session_Configuration_Failed,
		Error_Camera_Not_Have_Full_Support;
	}

	public void setTorch(boolean on) {
		CameraController controller = CameraController.defaultInstance;

		// Without a controller the torch request is ignored.
		if (controller == null) {
			return;
		}

		controller.setTorch(on);
	}

	public int getMaxZoom() {
		// Unlike setTorch, there is no null check, so a controller must exist before zoom is
		// queried.
		CameraController controller = CameraController.defaultInstance;
		return controller.getMaxZoom();
	}
	public int getZoom() {
		CameraController controller = CameraController.defaultInstance;
		return controller.getZoom();
	}
}
