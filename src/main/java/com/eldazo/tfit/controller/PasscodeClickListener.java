/*
 * Handles a click on the passcode preference by asking, through a confirmation dialog, whether to
 * log out of admin mode. The callback it creates keeps a reference back to this listener, which is
 * how it reaches the settings activity, the preference screen and the admin category it removes.
 */
package com.eldazo.tfit.controller;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

public class PasscodeClickListener implements Preference.OnPreferenceClickListener {

    public final ScanSettingActivity settingActivity;
    public final PreferenceScreen screen;
    public final PreferenceCategory category;
    
    public PasscodeClickListener(ScanSettingActivity settingActivity, PreferenceScreen screen, PreferenceCategory category) {
        this.settingActivity = settingActivity;
        this.screen = screen;
        this.category = category;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BlockUtils.showConfirmDialog(this.settingActivity.context, 
                        this.settingActivity.getString(R.string.menu_set_logout),
                        this.settingActivity.getString(R.string.menu_set_passcode_question),
                        new PasscodeLogoutCallback(this));
        // Returning true marks the click as consumed.
        return true;
    }

}
