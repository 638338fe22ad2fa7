package app.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.camera.ScannerActivity;
import app.frame.task.Marker;

import java.util.List;

/**
 * Turns sensor events into pitch and roll in degrees, which subclasses set in updateOrientation,
 * and classifies the device orientation from them.
 */
public abstract class BaseOrientationListener implements SensorEventListener {

    /** Activity */
    public Activity activity;

    public int rotation;

    /** SensorManager */
    public SensorManager sensorManager;

    /** Registered all needed sensor ? */
    public boolean registered = false;

    /** x Axis orientation */
    public float pitch;

    /** y Axis orientation */
    public float roll;

    public Marker callback;

    public DeviceOrientation orientation;

    /** Calibration for x Axis orientation */
    public float[] pitchOffsets = new float[DeviceOrientation.values().length];

    /** Calibration for y Axis orientation */
    public float[] rollOffsets = new float[DeviceOrientation.values().length];

    /** Smallest pitch or roll change observed */
    public float minChange = 360.0f;

    /** Number of times we've seen pitch or roll alter, capped at 20 */
    public float changeCount = 0;

    public abstract List<Integer> getSensorTypes();

    public abstract void updateOrientation(SensorEvent event);

    /** Whether the needed sensors are available, null until checked */
    public Boolean sensorAvailable;

	// x axis orientation
	public float previousPitch;
	// y axis orientation
	public float previousRoll;

    public BaseOrientationListener(Activity activity) {
        super();
        this.activity = activity;
        // Display rotation is read once here. Subclasses remap axes by this value.
        rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /** {@inheritDoc} */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	/** {@inheritDoc} */
	public void onSensorChanged(SensorEvent event) {
		// Previous values are kept so the change can be measured after the subclass updates pitch
		// and roll.
		this.previousPitch = this.pitch;
		this.previousRoll = this.roll;
		updateOrientation(event);
		
		// Collect information about how much the pitch and roll values change
		if ((this.previousRoll != this.roll) || (this.previousPitch != this.pitch)) {
			if (this.previousPitch != this.pitch) {
				this.minChange = Math.min(this.minChange,
						Math.abs(this.pitch - this.previousPitch));
			}

			if (this.previousRoll != this.roll) {
				this.minChange = Math.min(this.minChange,
						Math.abs(this.roll - this.previousRoll));
			}

			if (this.changeCount < 20) {
				this.changeCount = this.changeCount + 1;
			}
		}

		// Determine current orientation
		if (this.pitch < -70 && this.pitch > -110) {
			// Pitch bands are tested before roll, so pitch -80 with roll 80 gives TOP. Pitch 115
			// with roll 10 falls through to LANDING.
			orientation = DeviceOrientation.TOP;
		} else if (this.pitch > 70 && this.pitch < 110) {
			orientation = DeviceOrientation.BOTTOM;
		} else if (this.roll > 70) {
			orientation = DeviceOrientation.RIGHT;
		} else if (this.roll < -70) {
			orientation = DeviceOrientation.LEFT;
		} else {
			orientation = DeviceOrientation.LANDING;
		}

		// Offsets are subtracted after classification, so the orientation is chosen from
		// uncalibrated angles. callback must be a ScannerActivity, or the cast below throws.
		this.pitch = this.pitch - pitchOffsets[orientation.ordinal()];
		this.roll = this.roll - rollOffsets[orientation.ordinal()];

		((ScannerActivity)callback).orientation = orientation;
	}
}
