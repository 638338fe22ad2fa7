/*
 * Drives the settings screen, a preference list read through getListView and findPreference, under
 * Robolectric. open builds the activity and idles the main looper, and tap clicks a row by
 * preference key and returns the activity that click started. The tests cover row navigation with
 * the hidden admin entry, the admin passcode logout confirmed by a dialog, and the result handed
 * back on back press. Which rows exist depends on values stored through BlockUtils, so a test that
 * needs the admin rows writes them before open.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class ScanSettingActivityTest {

    private ScanSettingActivity open() {
        ScanSettingActivity settings = Robolectric.buildActivity(ScanSettingActivity.class).setup().get();
        // Idling runs whatever the activity posted while it was created, so the test reads the
        // finished screen.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    // Taps the row of the preference with this key, as the user does.
    private Intent tap(ScanSettingActivity settings, String key) {
        // Every row whose key matches is clicked. With no match nothing is clicked, and
        // getNextStartedActivity then gives null. Every adapter item is cast to Preference.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreensAndSixTitleTapsOpenAdminLogin() {
        ScanSettingActivity settings = open();
        // With no admin values stored, the screen has no AdminPasscode row.
        assertNull(settings.findPreference("AdminPasscode"));
        assertEquals("Ver 1.0.0", settings.findPreference("AppVersion").getTitle().toString());
        assertEquals(AppGuideActivity.class.getName(), tap(settings, "AppGuide").getComponent().getClassName());
        assertEquals("Y", tap(settings, "UserInfo").getStringExtra("isPrivicyCheck"));

        // The screen counts taps on the header title: five start nothing, and the sixth starts
        // AdminModeActivity.
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.txtHeaderTitle).performClick();
        }
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.txtHeaderTitle).performClick();
        assertEquals(AdminModeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmedPasscodeLogoutRemovesTheRow() {
        // Both values are stored before open, so the screen is built with the admin rows already
        // in it.
        BlockUtils.setBoolean(RuntimeEnvironment.getApplication(), "adminModeVisible", true);
        BlockUtils.setString(RuntimeEnvironment.getApplication(), "ADMIN_YN", "Y");
        ScanSettingActivity settings = open();
        assertNotNull(settings.findPreference("Passcode"));

        tap(settings, "Passcode");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.menu_set_passcode_question), shadowOf(dialog).getMessage().toString());
        // The positive button confirms the logout. Idling lets any follow-up work posted to the
        // looper run before the stored values are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(settings.findPreference("AdminPasscode"));
        // The defaults are the opposite of the expected values, so these checks pass only if the
        // keys were written as false and "N", not merely removed.
        assertFalse(BlockUtils.getBoolean(settings, "adminModeVisible", true));
        assertEquals("N", BlockUtils.getPref(settings, "ADMIN_YN", "Y"));
    }

    @Test
    public void backReturnsTheChangeFlags() {
        ScanSettingActivity settings = open();
        tap(settings, "SoundAlarm");
        settings.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("SoundAlarmChanged", false));
        // A default of true means this passes only when VibrateAlarmChanged is in the result and
        // set to false.
        assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra("VibrateAlarmChanged", true));
    }
}
