/*
 * Receives either the found barcodes or a ReadError code from a read.
 */
package app.scan;

import app.barcode.BarcodeHolder;
import app.reader.ReaderBase.ReadError;

import java.util.List;

/**
 * The reader's result callback, held by the ScanController.
 */
public interface FrameCallback {
    void onBarcodeFound(List<BarcodeHolder> results);

    void onError(ReadError errorCode);
}
