/*
 * Base for readers that hand their work to a ScanController created per reader. notifyListeners
 * posts one message with what 3 for each registered listener. submitResults queues a usage metric
 * for each result slot, then posts the slot list with what 1. Both go through the controller's
 * Android handler, so delivery happens on that handler's thread rather than the caller's.
 */
package app.reader;

import app.barcode.Barcode;
import app.metrics.AppMetrics;
import app.scan.ScanController;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReader extends ReaderBase {
    public List<ReadListener> listeners = new ArrayList();
    public ScanController dispatcher;

    public AbstractReader(int symbologies, Properties properties) {
        super(symbologies, properties);
        this.dispatcher = new ScanController(this);
    }

    public void notifyListeners(Attributes attributes, boolean downloadRequested) {
        // With no listeners, nothing is copied or posted.
        if (this.listeners.size() != 0) {
            // One shallow copy is shared by every listener's message, so later puts or clears on
            // the passed map don't reach them.
            Attributes copy = new Attributes(attributes);
            for (ReadListener listener : this.listeners) {
                ScanController.ReadResult readResult = this.dispatcher.new ReadResult(listener, copy, downloadRequested);
                this.dispatcher.handler.obtainMessage(3, readResult).sendToTarget();
            }
        }
    }

    public void submitResults(List<FrameSlot> slots) {
        if (slots != null) {
            for (FrameSlot slot : slots) {
                // AppMetrics is created lazily from the app context the first time a slot is seen.
                if (AppMetrics.instance == null) {
                    AppMetrics.instance = new AppMetrics(SdkInitProvider.getAppContext());
                }
                AppMetrics sInstance = AppMetrics.instance;
                Barcode barcode = slot.symbol;
                String event = "barcode";
                Symbology symbology = barcode.symbology;
                if (symbology == AudioSymbology.Audio_Talbemex) {
                    if (sInstance.shouldReport("wmaudio")) {
                        sInstance.queueEvent("wmaudio");
                    }
                } else if (symbology == ImageSymbology.Image_Talbemex || symbology == ImageSymbology.Image_SmartLabel) {
                    if (sInstance.shouldReport("wmimage")) {
                        sInstance.queueEvent("wmimage");
                    }
                } else if (symbology == ImageSymbology.Image_Recognition) {
                    if (sInstance.shouldReport((event = "imagerec"))) {
                        sInstance.queueEvent(event);
                    }
                } else if (sInstance.shouldReport("barcode")) {
                    // event still holds "barcode" here, since only the image recognition branch
                    // reassigns it.
                    sInstance.queueEvent(event);
                }
            }
        }
        // This is posted even when slots is null, after any metric events are queued.
        this.dispatcher.handler.obtainMessage(1, slots).sendToTarget();
    }
}
