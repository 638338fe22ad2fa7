/*
 * When the timer fires, resets the survey screen's backPressed flag to false, running on the
 * timer's own thread.
 */
package app.ui.timer;

import com.eldazo.tfit.controller.SurveyActivity;

import java.util.TimerTask;

public class SurveyResetTask extends TimerTask
{
	public final SurveyActivity activity;

	public SurveyResetTask(SurveyActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.backPressed = false;
	}
}
