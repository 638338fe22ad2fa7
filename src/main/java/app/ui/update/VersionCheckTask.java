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

				ArrayList<Element> cells = doc.body().select(".htlgb");

				String marketVersion = "";

				for (int index = 0; index < cells.size(); index++)
				{
					String cell = cells.get(index).text();

					// Stops at the first value shaped like x.y.z. With no match the version stays "".
					if (Pattern.matches("^[0-9]+\\.[0-9]+\\.[0-9]+$", cell))
					{
						marketVersion = cell;
						break;
					}

				}

				String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

				Log.e("ContentUpdateChecker", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + appVersion + " / " + marketVersion);

				BlockUtils.saveString(activity, "MarketVersionInfo", marketVersion);
				// Compares part by part as numbers: "1.10.0" against "1.9.0" saves Y; equal
				// versions, or no store version, save N.
				String[] market = AppUtils.normalize(marketVersion).split("\\.");
				String[] app = appVersion.split("\\.");
				int order = 0;
				for (int i = 0; order == 0 && !marketVersion.equals("") && i < Math.max(market.length, app.length); i++)
					order = Integer.compare(i < market.length ? Integer.parseInt(market[i]) : 0, i < app.length ? Integer.parseInt(app[i]) : 0);
				if (order > 0)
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
