/*
 * Robolectric tests of how ScannerActivity's sensorListener depends on the settings screen and the
 * activity lifecycle. The first test checks that the listener type follows the sensor chosen in
 * SensorPreferenceActivity's dialog. The second checks that the same listener instance is
 * registered with SensorManager only while the activity is resumed.
 */
package app.sensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ListView;

import app.camera.ScannerActivity;
import app.sensor.impl.LegacyOrientationListener;
import app.sensor.impl.RotationMatrixListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorPreferenceActivityTest {

    /**
     * Each call builds a new ScannerActivity, so it picks up whatever choice is current at that
     * moment.
     */
    private BaseOrientationListener scannerListener() {
        return Robolectric.buildActivity(ScannerActivity.class).setup().get().sensorListener;
    }

    @Test
    public void scannerFollowsTheSensorChosenOnTheSettingsScreen() {
        // With no choice made yet, the scanner uses RotationMatrixListener.
        assertTrue(scannerListener() instanceof RotationMatrixListener);

        SensorPreferenceActivity settings = Robolectric.buildActivity(SensorPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A click on the first settings row opens the choice dialog; the looper is idled after
        // each step so the dialog and the saved choice are in place before the next step.
        settings.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1); // ORIENTATION
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scannerListener() instanceof LegacyOrientationListener);
    }

    @Test
    public void scannerListensToTheSensorsOnlyWhileResumed() {
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class);
        SensorManager sensors = scanner.get().getSystemService(SensorManager.class);
        // The sensors are added before setup, so the listener can register with them when the
        // activity resumes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        RotationMatrixListener.sharedInstance = null; // a new process
        BaseOrientationListener listener = scanner.setup().get().sensorListener;
        // The same listener object must be unregistered on pause and registered again on resume.
        assertTrue(shadowOf(sensors).hasListener(listener));
        scanner.pause();
        assertFalse(shadowOf(sensors).hasListener(listener));
        scanner.resume();
        assertTrue(shadowOf(sensors).hasListener(listener));
    }
}
