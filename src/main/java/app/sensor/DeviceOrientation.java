/*
 * Renaming a constant changes its keys and loses calibrations saved under the old name.
 */
package app.sensor;

/**
 * How the device is held, as the orientation listeners classify it from pitch and roll.
 * The names are part of the calibration preference keys.
 */
public enum DeviceOrientation {
	TOP, BOTTOM, RIGHT, LEFT, LANDING
}
