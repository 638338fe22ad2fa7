/*
 * Renaming a constant no longer matches names already saved.
 */
package app.sensor;

/**
 * The sensor source of the orientation listener, stored by name as "preference_sensor".
 */
public enum SensorType {
	ACCELEROMETER, ORIENTATION
}
