/*
 * A VideoCaptureReader configured from the given symbologies, properties and image format that
 * also keeps its ScannerActivity; the super constructor may throw ReaderException.
 */
package app.camera;

import app.reader.Properties;
import app.reader.ReaderException;
import app.video.capture.ImageFormat;
import app.video.capture.VideoCaptureReader;

public class ScanRequest extends VideoCaptureReader {
    public final ScannerActivity activity;

    public ScanRequest(ScannerActivity activity, int symbologies, Properties properties, ImageFormat format) throws ReaderException {
        super(symbologies, properties, format);
        this.activity = activity;
    }
}
