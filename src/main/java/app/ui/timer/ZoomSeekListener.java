/*
 * Passes every seek-bar change to the shared camera controller as the zoom level, using the raw
 * progress value. Touch start and stop do nothing.
 */
package app.ui.timer;

import android.util.Log;
import android.widget.SeekBar;

import app.camera.wrapper.CameraController;

import com.eldazo.tfit.controller.ScanCameraActivity;

public class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener
{
	public final ScanCameraActivity activity;

	public ZoomSeekListener(ScanCameraActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		Log.e("ZOOM_PROCESS", ">>>> : "+progress);
		// Zoom is set only while the activity holds a camera wrapper, but the value goes to
		// CameraController.defaultInstance rather than to that wrapper.
		if (activity.cameraWrapper != null)
			CameraController.defaultInstance.setZoom(progress);
			
	}
}
