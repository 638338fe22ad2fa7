/*
 * When the timer fires, resets the permission screen's backPressed flag to false, running on the
 * timer's own thread.
 */
package app.ui.timer;

import com.eldazo.tfit.controller.PermissionInfoActivity;

import java.util.TimerTask;

public class PermissionResetTask extends TimerTask
{
	public final PermissionInfoActivity activity;

	public PermissionResetTask(PermissionInfoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.backPressed = false;
	}
}
