/*
 * Shows a long toast with the download-failure message, reaching the Context through the
 * StateHolder's enclosing DownloadTask and that task's activity.
 */
package app.camera;

import android.widget.Toast;

import com.eldazo.tifit.R;

public class DownloadFailRunnable implements Runnable {

    public final DownloadTask.StateHolder owner;

    public DownloadFailRunnable(DownloadTask.StateHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.task.activity.appContext, owner.task.activity.appContext.getString(R.string.download_fail), Toast.LENGTH_LONG).show();
    }
}
