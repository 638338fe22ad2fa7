/*
 * Checks that confirming a scan result starts the camera scanner with scanUIType "P" and closes
 * the result screen.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanResultActivityTest {

    @Test
    public void confirmReopensTheScanner() {
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        result.findViewById(R.id.btn_result_confirm).performClick();

        Intent scanner = shadowOf(result).getNextStartedActivity();
        assertEquals(ScanCameraActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("P", scanner.getStringExtra("scanUIType"));
        // getFlags is compared as a whole, so any flag set beside FLAG_ACTIVITY_CLEAR_TOP,
        // NEW_TASK for example, fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, scanner.getFlags());
        assertTrue(result.isFinishing());
    }
}
