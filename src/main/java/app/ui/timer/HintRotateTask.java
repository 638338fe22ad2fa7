package app.ui.timer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldazo.tfit.controller.ScanCameraActivity;
import com.eldazo.tifit.R;

import java.util.Timer;
import java.util.TimerTask;

public class HintRotateTask extends TimerTask
{
	public final ScanCameraActivity activity;

	public HintRotateTask(ScanCameraActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{

		// TimerTask runs off the UI thread, so all view changes are posted through runOnUiThread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.infoMessageText.setText(ScanCameraActivity.guideMessages[activity.hintIndex]);
				activity.infoMessageText.setVisibility(View.VISIBLE);

		        activity.infoMessageText.setAlpha(1);
		        Animation fadeOut = AnimationUtils.loadAnimation(activity.appContext, R.anim.fade_out_4);
		        fadeOut.reset();
		        activity.infoMessageText.clearAnimation();
		        activity.infoMessageText.startAnimation(fadeOut);   


				final Timer hideTimer = new Timer();
				TimerTask hideTask = new TimerTask()
				{
					public void run()
					{
						hideTimer.cancel();
						activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								activity.infoMessageText.setVisibility(View.GONE);
							}
						});
					}
				};
				
				// The hint is hidden after 4000 ms, using a new Timer for each rotation that ends
				// once it has run.
				hideTimer.schedule(hideTask, 4000);
				
				activity.hintIndex++;
				// hintIndex wraps after the last hint, so with three hints the steps go 0, 1, 2, 0.
				if (activity.hintIndex == ScanCameraActivity.guideMessages.length)
					activity.hintIndex = 0;
			}
		});


	}
}
