/*
 * When the splash timer fires, picks the next screen from stored preferences, starts it with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes the splash activity. Any exception is printed, and the
 * splash then stays open.
 */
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
			Intent nextScreen;

			// A missing FirstAppUser entry counts as a first run. A first-run user with both
			// gender and age saved goes to the guide, and one missing either value goes to the
			// survey. Other users go straight to the main screen.
			boolean isFirstUser = BlockUtils.getBoolean(activity.context, "FirstAppUser", true);

			if (isFirstUser)
			{
				String savedGender = BlockUtils.getString(activity.context, "userGender", null);
				String savedAge = BlockUtils.getString(activity.context, "userAge", null);

				if ((savedGender != null) && (savedAge != null))
					nextScreen = new Intent(activity.context, AppGuideActivity.class);
				else
					nextScreen = new Intent(activity.context, SurveyActivity.class);
			}
			else
				nextScreen = new Intent(activity.context, CustomMainActivity.class);

			nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(nextScreen);
			
			activity.finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
