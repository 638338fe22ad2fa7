/*
 * Computes pitch and roll in degrees from paired accelerometer and magnetic field readings. Each
 * event keeps a copy of its sensor's values; once both are held, a rotation matrix is built,
 * remapped for the display rotation captured at construction, and converted to orientation angles.
 * Both readings are then cleared, so each new result needs a fresh reading from each sensor.
 */
package app.sensor.impl;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import app.sensor.BaseOrientationListener;

import java.util.Arrays;
import java.util.List;

public class RotationMatrixListener extends BaseOrientationListener {

	public static BaseOrientationListener sharedInstance;

	public float[] gravity;

	public float[] geomagnetic;

	/**
	 * 4x4 matrices, a size getRotationMatrix and remapCoordinateSystem accept.
	 */
	public float[] rotationMatrix = new float[16];

	public float[] remappedMatrix = new float[16];

	public float[] inclinationMatrix = new float[16];

	public float[] orientationAngles = new float[3];

	public RotationMatrixListener(Activity activity) {
		super(activity);
	}
	
	@Override
	public List<Integer> getSensorTypes() {
		return Arrays.asList(new Integer[] { Sensor.TYPE_ACCELEROMETER,
				Sensor.TYPE_MAGNETIC_FIELD });
	}

	@Override
	public void updateOrientation(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Copied because the platform may reuse an event's values array.
			gravity = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
		}

		if (gravity != null && geomagnetic != null) {
			// On a false return, e.g. in free fall, nothing is cleared and both readings wait for
			// the next event.
			if (SensorManager.getRotationMatrix(rotationMatrix,
					inclinationMatrix, gravity, geomagnetic)) {
				switch (rotation) {
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_Y,
							SensorManager.AXIS_MINUS_X, remappedMatrix);
					break;

				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_MINUS_X,
							SensorManager.AXIS_MINUS_Y, remappedMatrix);
					break;

				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_MINUS_Y,
							SensorManager.AXIS_X, remappedMatrix);
					break;

				default:
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_X,
							SensorManager.AXIS_Y, remappedMatrix);
					break;
				}

				SensorManager.getOrientation(remappedMatrix,
						orientationAngles);

				// Convert radians to degrees
                this.pitch = (float) (orientationAngles[1] * 180.0f / Math.PI);
                // Index 1 is pitch and 2 roll, in radians; e.g. a pitch of -π/2 becomes -90, which
                // onSensorChanged reads as TOP.
                this.roll = -(float) (orientationAngles[2] * 180.0f / Math.PI);

				gravity = null;
				geomagnetic = null;
			}
		}
	}

}
