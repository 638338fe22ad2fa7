package app.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import app.camera.ScannerActivity;
import app.sensor.impl.LegacyOrientationListener;
import app.sensor.impl.RotationMatrixListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SensorPreferenceActivityTest {

    private BaseOrientationListener scannerListener() {
        return Robolectric.buildActivity(ScannerActivity.class).setup().get().sensorListener;
    }

    @Test
    public void scannerFollowsTheSensorChosenOnTheSettingsScreen() {
        assertTrue(scannerListener() instanceof RotationMatrixListener);

        SensorPreferenceActivity settings = Robolectric.buildActivity(SensorPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1); // ORIENTATION
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scannerListener() instanceof LegacyOrientationListener);
    }
}
