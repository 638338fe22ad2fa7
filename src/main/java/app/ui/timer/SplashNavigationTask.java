package app.ui.timer;

import android.content.Intent;

import app.scanlog.BlockUtils;

import com.eldazo.tfit.controller.AppGuideActivity;
import com.eldazo.tfit.controller.CustomMainActivity;
import com.eldazo.tfit.controller.SplashActivity;
import com.eldazo.tfit.controller.SurveyActivity;

import java.util.TimerTask;

public class SplashNavigationTask extends TimerTask
{
	public final SplashActivity activity;

	public SplashNavigationTask(SplashActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		try
		{
			// Open Main Activity or Survey
			Intent openMainActivity;

			// An unset flag counts as a first-time user.
			boolean isFirstUser = BlockUtils.getBoolean(activity.context, "FirstAppUser", true);

			if (isFirstUser)
			{
				String surveyStatus = BlockUtils.getString(activity.context, "userGender", null);
				String surveyAgeStatus = BlockUtils.getString(activity.context, "userAge", null);

				// Both gender and age must be saved to skip the survey and show the guide.
				if ((surveyStatus != null) && (surveyAgeStatus != null))
					openMainActivity = new Intent(activity.context, AppGuideActivity.class);
				else
					openMainActivity = new Intent(activity.context, SurveyActivity.class);
			}
			else
				openMainActivity = new Intent(activity.context, CustomMainActivity.class);

			// The splash finishes after starting the next screen. On an exception it is only
			// printed and the splash stays open.
			openMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(openMainActivity);
			
			activity.finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
