package app.sensor;

import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SensorPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	public static final String accelerometerName;

	static {
		SensorType.ORIENTATION.toString();
		// Default for the "preference_sensor" setting. ScannerActivity turns it back into a
		// SensorType with valueOf.
		accelerometerName = SensorType.ACCELEROMETER.toString();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

}
