package app.ui.update;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.AppUtils;
import app.scanlog.BlockUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Checks app version if there is a new release.
 */
public class VersionCheckTask extends AsyncTask<Void, Void, Void>
{
	public Activity activity = null;

	public VersionCheckTask(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public Void doInBackground(Void... params)
	{
		try
		{
			// Get app version from Play Store and check if it is greater than current version
			if (BlockUtils.isConnected(activity))
			{
				String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

				Log.e("ContentUpdateChecker", url);

				Document doc = (Document) AppUtils.fetchDocument(url);

				ArrayList htlgb = doc.body().select(".htlgb");

				String marketVersion = "";

				for (int index = 0; index < htlgb.size(); index++)
				{
					marketVersion = ((Element) htlgb.get(index)).text();

					// Stops at the first value shaped like single-digit x.y.z. With no match it
					// keeps the last value read, or "" for an empty list.
					if (Pattern.matches("^[0-9]{1}.[0-9]{1}.[0-9]{1}$", marketVersion))
					{
						break;
					}

				}

				String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

				Log.e("ContentUpdateChecker", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + appVersion + " / " + marketVersion);

				BlockUtils.saveString(activity, "MarketVersionInfo", marketVersion);
				// This compares strings, not numbers: "1.2.3" against "1.2.1" saves Y, and equal
				// versions save N.
				if (AppUtils.normalize(marketVersion).compareTo(appVersion) > 0)
					BlockUtils.saveString(activity, "MarketVersion", "Y");
				else
					BlockUtils.saveString(activity, "MarketVersion", "N");

			}
		}
		catch (Exception e)
		{
			Log.e("ContentUpdateChecker", e.toString());
		}
		return null;
	}
}
