/*
 * Logs out of admin mode when its onStart is invoked by the confirm dialog helper: it clears the
 * stored visibility flag, writes N to ADMIN_YN, and removes the admin category from the settings
 * screen that is still open. onFinish does nothing.
 */
package com.eldazo.tfit.controller;

import app.scanlog.BlockUtils;
import app.frame.task.TaskCallback;

public class PasscodeLogoutCallback implements TaskCallback {

	public final PasscodeClickListener passcodeListener;
	
	public PasscodeLogoutCallback(PasscodeClickListener passcodeListener) {
		this.passcodeListener = passcodeListener;
	}
	
	@Override
	public void onStart() {
		BlockUtils.putBoolean(this.passcodeListener.settingActivity.context, "adminModeVisible", false);
		BlockUtils.setString(this.passcodeListener.settingActivity.context, "ADMIN_YN", "N");
		this.passcodeListener.screen.removePreference(this.passcodeListener.category);
	}

	@Override
	public void onFinish() {
	}
	
}
