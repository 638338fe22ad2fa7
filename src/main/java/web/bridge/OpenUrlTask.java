/*
 * Runnable that views a URL through the bridge's activity, so that a bridge call can post the
 * launch to a handler.
 */
package web.bridge;

import android.content.Intent;
import android.net.Uri;

final public class OpenUrlTask implements Runnable {
    public final WebBridge bridge;
    public final String url;

    public OpenUrlTask(final WebBridge bridgeIn, final String url) {
        bridge = bridgeIn;
        this.url = url;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        bridge.activity.startActivity(intent);
    }
}
