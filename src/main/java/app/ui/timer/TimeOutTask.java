/*
 * When the timer fires, starts the time-out screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the
 * scan camera activity, calling both from the timer thread.
 */
package app.ui.timer;

import android.content.Intent;

import com.eldazo.tfit.controller.ScanCameraActivity;
import com.eldazo.tfit.controller.TimeOutActivity;

import java.util.TimerTask;

public class TimeOutTask extends TimerTask
{
	public final ScanCameraActivity activity;

	public TimeOutTask(ScanCameraActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Open time-out screen
		Intent intent = new Intent(activity.getApplicationContext(), TimeOutActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);

		activity.finish();
	}
}
