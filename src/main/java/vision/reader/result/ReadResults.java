/*
 * Holds one frame's parsed answer as three lists that start empty, so callers append without null
 * checks.
 */
package vision.reader.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed answer of the native barcode reader for one frame.
 */
public class ReadResults {
    public List<DetectionPoints> pointsList = new ArrayList<>();
    public List<BarcodeCode> codes = new ArrayList<>();
    public List<Mark> marks = new ArrayList<>();

    /**
     * One valid entry of the reader's performance data.
     */
    public class Mark {
    }
}
