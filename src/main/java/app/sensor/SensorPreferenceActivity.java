/*
 * Builds a settings screen with one list for choosing the orientation source, accelerometer or
 * orientation, saved under "preference_sensor" as the SensorType name that
 * ScannerActivity.onResume parses with valueOf.
 */
package app.sensor;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.eldazo.tifit.R;

public class SensorPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Also the default when the preference is unset, here and in ScannerActivity.
	 */
	public static final String accelerometerName;

	static {
		SensorType.ORIENTATION.toString();
		accelerometerName = SensorType.ACCELEROMETER.toString();
	}

	// One list that stores the chosen SensorType name as "preference_sensor".
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		ListPreference sensor = new ListPreference(this);
		String[] names = new String[] { accelerometerName, SensorType.ORIENTATION.toString() };
		sensor.setKey("preference_sensor");
		sensor.setTitle(R.string.settings_title);
		sensor.setSummary("%s");
		sensor.setEntries(names);
		sensor.setEntryValues(names);
		sensor.setDefaultValue(accelerometerName);
		sensor.setOnPreferenceChangeListener(this);
		screen.addPreference(sensor);
		setPreferenceScreen(screen);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every value, so each choice is saved as picked.
		return true;
	}

}
