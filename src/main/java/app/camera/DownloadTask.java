/*
 * Drives a file download as a TaskCallback. onStart hands the activity's appContext, appId and
 * fileName, with a new StateHolder listener, to a FileDownloadTask and executes it on downloadUrl.
 * onFinish passes result and scanInfo to the activity's handleDot, but only when a FrameSlot
 * result was given. All fields are final and fixed by the constructor.
 */
package app.camera;

import app.response.ParamMap;
import app.scanner.ScannerApiBO;
import app.frame.task.DownloadListener;
import app.frame.task.FileDownloadTask;
import app.frame.task.TaskCallback;
import app.reader.FrameSlot;

public class DownloadTask implements TaskCallback {

    public final ScannerActivity activity;
    public final String appId;
    public final String fileName;
    public final FrameSlot result;
    public final ParamMap scanInfo;
    public final String title;
    public final ScannerApiBO dotInfo;
    public final String downloadUrl;

    public DownloadTask(ScannerActivity activity, String appId, String fileName, FrameSlot result,
                        ParamMap scanInfo, String title, ScannerApiBO dotInfo, String downloadUrl) {
        this.activity = activity;
        this.appId = appId;
        this.fileName = fileName;
        this.result = result;
        this.scanInfo = scanInfo;
        this.title = title;
        this.dotInfo = dotInfo;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onStart() {
        // Each onStart makes its own listener, bound to this task instance.
        DownloadListener listener = new StateHolder();
        FileDownloadTask task = new FileDownloadTask(activity.appContext, appId, fileName, listener);
        task.execute(downloadUrl);
    }

    @Override
    public void onFinish() {
        if(result != null)
            activity.handleDot(result, scanInfo);
    }

    // Listener for the file download; gives the result runnables access to this task
    public class StateHolder implements DownloadListener {
        public final DownloadTask task = DownloadTask.this;
    }
}
