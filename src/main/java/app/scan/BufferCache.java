/*
 * Keeps one lazily created, process-wide store of captured frames: their size, byte count and
 * image format, with frames held both in order and keyed by integer index.
 */
package app.scan;

import app.video.capture.ImageFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BufferCache {

    public static BufferCache instance;

    public int frameWidth = 0;
    public int frameHeight = 0;
    public int frameByteCount = 0;
    public ImageFormat format;
    public List<byte[]> frames = new ArrayList();
    public Map<Integer, byte[]> framesByIndex = new HashMap<>();

    public static BufferCache getInstance() {
        if (instance == null)
            instance = new BufferCache();
        return instance;
    }
}
