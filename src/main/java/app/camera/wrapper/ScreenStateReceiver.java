/*
 * Turns screen-off and screen-on broadcasts into preview stops and starts for a
 * CameraSurfaceView2. A stop is scheduled only when the view is previewing and its window is
 * VISIBLE; a start only when it is not previewing and VISIBLE. Other actions are ignored, and both
 * paths go through the view's main-looper message queue.
 */
package app.camera.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

public class ScreenStateReceiver extends BroadcastReceiver {

    public final CameraSurfaceView2 cameraView;

    public ScreenStateReceiver(CameraSurfaceView2 cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Log.v("CameraSurfaceView", "Key lock received");

            if (cameraView.previewing) {
                if (cameraView.visibility == View.VISIBLE) {
                    cameraView.scheduleStop();
                }
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Log.v("CameraSurfaceView", "Key unlock received");

            if (!cameraView.previewing)
            {
                if (cameraView.visibility == View.VISIBLE)
                {
                    cameraView.scheduleStart();
                }
            }
        }
    }
}
