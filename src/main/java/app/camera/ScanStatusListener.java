/*
 * Read listener that does nothing on start and, on finish, shows a network temporary-failure
 * alert.
 */
package app.camera;

import app.scanlog.BlockUtils;
import app.reader.Attributes;
import app.reader.ReadListener;

import com.eldazo.tifit.R;

public class ScanStatusListener implements ReadListener {

    public final ScannerActivity activity;

    public ScanStatusListener(ScannerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onStarted(Attributes attributes) {

    }

    @Override
    public void onFinished(Attributes attributes) {
        String status = (String) attributes.values.get("ImageRec_Status");
        // Any non-null ImageRec_Status value triggers the alert, whatever its content; the value
        // is cast to String.
        if(status!=null){
            BlockUtils.showAlert(activity.appContext, activity.getString(R.string.title_network), activity.getString(R.string.temporary_failure));
        }
    }
}
