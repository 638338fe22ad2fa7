/*
 * Runs a download in three steps. onPreExecute shows a progress dialog that cannot be cancelled,
 * doInBackground copies the first URL into folder/fileName, and onPostExecute dismisses the
 * dialog. A zip file is unpacked into the same folder and then deleted. The resulting service
 * target is then written to the DOT_INFO row and the scan info held by the listener's task. The
 * listener must be a StateHolder, because both the failure and success paths cast it. On failure a
 * DownloadFailRunnable is posted to the UI thread.
 */
package app.frame.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.AppUtils;
import app.camera.DownloadFailRunnable;
import app.camera.DownloadSuccessRunnable;
import app.camera.DownloadTask.StateHolder;
import app.scanlog.BlockUtils;
import app.scanlog.FileUtils;

import com.eldazo.tifit.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads a file while showing a progress dialog, unpacks zip packages
 * and passes the result on to the listener.
 */
public class FileDownloadTask extends AsyncTask<String, Integer, String>
{
	public Context context;
	public DownloadListener listener;
	public ProgressDialog progressDialog;

	// Folder path and filename to download into.
	public String folder = "";
	public String fileName = "";

	public FileDownloadTask(Context context, String folder, String fileName, DownloadListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.folder = folder;
		this.fileName = fileName;
	}

	@Override
	public void onPreExecute()
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(context.getString(R.string.content_downloading_msg));
		progressDialog.setCancelable(false);
		progressDialog.show();

		super.onPreExecute();
	}

	@Override
	public String doInBackground(String... urls)
	{
		InputStream input = null;
		OutputStream output = null;
		try
		{
			// Only the first URL is used. Calling with no arguments throws, and the catch block
			// below handles it as a failed download.
			String serverUrl = urls[0];
			URL url = new URL(serverUrl);
			URLConnection connection = url.openConnection();
			connection.connect();
			// getContentLength returns -1 when the server sends no length, and the progress step
			// below then switches to raw byte counts.
			int contentLength = connection.getContentLength();

			input = new BufferedInputStream(url.openStream(), 8192);

			File dataFolder = new File(folder);
			if (!dataFolder.isDirectory())
				FileUtils.createDirectory(folder);

			// Determine target (output) file name
			if (AppUtils.normalize(fileName).equals(""))
				fileName = serverUrl.substring(serverUrl.lastIndexOf("/") + 1);

			// If fileName was blank after normalize, it now holds the URL's last path segment: a
			// URL ending in /pack/data.zip gives data.zip. FileOutputStream replaces any existing
			// file of that name.
			output = new FileOutputStream(folder + "/" + fileName);

			byte data[] = new byte[1024];

			long total = 0;
			int count;
			while ((count = input.read(data)) != -1)
			{
				total += count;

				// Example: 256 of 1024 bytes gives 25, and total*100 is computed as a long, so it
				// does not overflow int first. With length -1 the running byte count is passed on
				// unchanged.
				if (contentLength == -1)
					progressDialog.setProgress((int) total);
				else
					progressDialog.setProgress((int) ((total * 100) / contentLength));

				output.write(data, 0, count);
			}

			output.flush();

			// Close connection above.
			output.close();
			input.close();

			// If data package zipped, unzip data package.
			String extension = (folder + "/" + fileName).substring((folder + "/" + fileName).lastIndexOf(".") + 1).toLowerCase();
			// The extension is whatever follows the last dot of the full path, lowercased, so
			// DATA.ZIP also counts as a zip.
			if (extension.equals("zip"))
			{
				AppUtils.unzip(folder + "/" + fileName, folder);
				new File(folder + "/" + fileName).delete();

			}

		}
		catch (Exception e)
		{
			Log.e("DownloadAsyncListener", e.toString());
			// The streams are closed here because the success path closes them only after the copy
			// loop ends, so an exception before that leaves them open.
			try
			{
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			}
			catch (IOException closeError)
			{
				Log.e("DownloadAsyncListener", closeError.toString());
			}
			// A failed download ends here with the failure message: nothing is recorded or opened.
			StateHolder holder = (StateHolder) listener;
			holder.task.activity.activity.runOnUiThread(new DownloadFailRunnable(holder));
			return null;
		}

		StateHolder holder = (StateHolder) listener;
		String target = holder.task.appId + "/" + holder.task.title.replaceAll("file:///android_asset/", "");

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("serviceTarget", target);
		// The DOT_INFO row whose dotSeq matches the scan info's dotSeq gets the new serviceTarget,
		// and scanInfo receives the same value so the two agree.
		String dotSeq = String.valueOf(holder.task.scanInfo.getInt("dotSeq"));
		HashMap<String, String> conditions = new HashMap<String, String>();
		conditions.put("dotSeq", dotSeq);

		holder.task.dotInfo.update("DOT_INFO", values, conditions);

		holder.task.scanInfo.putRaw("serviceTarget", target);

		// Save downloaded content update
		BlockUtils.saveString(holder.task.activity.appContext, "offlineDataChangeLastUpdateDate", AppUtils.currentDate());

		// With a stored result, handleDot runs directly on this background thread. Otherwise the
		// success runnable is posted to the UI thread.
		if (holder.task.result != null)
			holder.task.activity.handleDot(holder.task.result, holder.task.scanInfo);

		else
			holder.task.activity.activity.runOnUiThread(new DownloadSuccessRunnable(holder));


		return null;
	}

	@Override
	public void onPostExecute(String filePath)
	{
		super.onPostExecute(filePath);
		// doInBackground returns null on both paths, so filePath is always null here, and the
		// dialog closes after both failure and success.
		progressDialog.dismiss();
	}
}
