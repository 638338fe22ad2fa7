package app.sensor.impl;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.Surface;

import app.sensor.BaseOrientationListener;

import java.util.Arrays;
import java.util.List;

/**
 * Orientation listener based on the legacy orientation sensor.
 */
public class LegacyOrientationListener extends BaseOrientationListener {

	public static BaseOrientationListener sharedInstance;

	public LegacyOrientationListener(Activity activity) {
		super(activity);
	}
	
	@Override
	public List<Integer> getSensorTypes() {
		return Arrays.asList(new Integer[] {
				Sensor.TYPE_ORIENTATION });
	}

	@Override
	public void updateOrientation(SensorEvent event) {
		// Remap readings if not in default orientation
		pitch = event.values[1];
		roll = event.values[2];

		// ROTATION_0 and ROTATION_180 return before the axis swap. ROTATION_90 and ROTATION_270
		// reach it, with 270 negating both axes first.
		switch (rotation) {
		case Surface.ROTATION_90:
			break;

		case Surface.ROTATION_180:
			pitch = -event.values[1];
			roll = -event.values[2];
			return;

		case Surface.ROTATION_270:
			pitch = -event.values[1];
			roll = -event.values[2];
			break;

		default:
			return;
		}

		// Swap the axes for the landscape rotations
		float oldPitch = pitch;

		pitch = -roll;
		roll = oldPitch;

		// Folds a swapped roll beyond ±90 back into range, so oldPitch = 120 gives roll 60.
		if (oldPitch > 90.0f) {
			roll = 180 - oldPitch;
			pitch = -pitch - 180;
		} else if (oldPitch < -90.0f) {
			roll = -oldPitch - 180;
			pitch = 180 - pitch;
		}
	}

}
