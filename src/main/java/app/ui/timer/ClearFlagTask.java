/*
 * When the timer fires, clears the main activity's exitPending flag, running on the timer's own
 * thread.
 */
package app.ui.timer;

import com.eldazo.tfit.controller.CustomMainActivity;

import java.util.TimerTask;

public class ClearFlagTask extends TimerTask
{
	public final CustomMainActivity activity;

	public ClearFlagTask(CustomMainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.exitPending = false;
	}
}
