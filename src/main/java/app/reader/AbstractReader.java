package app.reader;

import app.barcode.Barcode;
import app.metrics.AppMetrics;
import app.scan.ScanController;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader base that hands results to listeners through the ScanController's handler rather than
 * calling them directly.
 */
public abstract class AbstractReader extends ReaderBase {
    public List<ReadListener> listeners = new ArrayList();
    public ScanController dispatcher;

    public AbstractReader(int i, Properties properties) {
        super(i, properties);
        this.dispatcher = new ScanController(this);
    }

    /**
     * One copy of the attributes is made before posting and shared by every listener's message, so
     * later changes to the caller's map are not seen. With no listeners nothing is copied or
     * posted.
     */
    public void notifyListeners(Attributes attributes, boolean z) {
        if (this.listeners.size() != 0) {
            Attributes attributes2 = new Attributes(attributes);
            for (ReadListener next : this.listeners) {
                ScanController scanController = this.dispatcher;
                ScanController.ReadResult readResult = scanController.new ReadResult(next, attributes2, z);
                scanController.handler.obtainMessage(3, readResult).sendToTarget();
            }
        }
    }

    /**
     * Queues one metrics event per result, then always posts the list, even a null one, as message
     * 1.
     */
    public void submitResults(List<FrameSlot> list) {
        if (list != null) {
            for (FrameSlot next : list) {
                // Creates the metrics singleton on first use.
                if (AppMetrics.instance == null) {
                    AppMetrics.instance = new AppMetrics(SdkInitProvider.a());
                }
                AppMetrics sInstance = AppMetrics.instance;
                Barcode barcode = next.symbol;
                String str = "barcode";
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
                    if (sInstance.shouldReport((str = "imagerec"))) {
                        sInstance.queueEvent(str);
                    }
                } else if (sInstance.shouldReport("barcode")) {
                    // str still holds "barcode" here, since only the image recognition branch
                    // reassigns it.
                    sInstance.queueEvent(str);
                }
            }
        }
        ScanController scanController = this.dispatcher;
        scanController.handler.obtainMessage(1, list).sendToTarget();
    }
}
