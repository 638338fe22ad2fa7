/*
 * Watermark image reader built on a native library. The constructor turns mode bits and string
 * properties into a read mode, loads the library and creates a native handle. decode passes each
 * frame to the native reader and turns its JSON answer into a FrameSlot, and stop frees the
 * handle. Timing and metadata from each read go into the shared stats map, and each hit carries
 * its own snapshot of that map.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.util.Log;

import app.reader.Attributes;
import app.reader.FrameSlot;
import app.reader.Properties;
import app.reader.ReaderBase;
import app.reader.ReaderException;
import app.video.capture.ImageFormat;
import app.barcode.Barcode;

import com.eldazo.tifit.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import vision.reader.BaseReader;
import vision.schedule.Scheduler;
import vision.schedule.TaskEvent;

public class ReaderCpm extends BaseReader {
    public static ReaderBase.ImageSymbology[] supportedTypes = {
            ReaderBase.ImageSymbology.Image_Talbemex,
            ReaderBase.ImageSymbology.Image_SmartLabel
    };

    public ReaderCpm(int mode, Properties properties, ImageFormat imageFormat, boolean stats) throws ReaderException {
        super("ImageTalbemex", Scheduler.SourceKind.Talbemex, mode, properties, imageFormat, Scheduler.Priority.Medium, stats);

        extendedRange = false;
        // Bit 0 of mode selects icon reading and bit 1 selects watermark reading. includeIcon
        // keeps bit 0 for the hit filter in decode.
        boolean icon = (mode & 1) != 0;
        includeIcon = icon;
        boolean watermark = (mode & 2) != 0;

        // For example, mode 1 gives WmOnly, modes 2 and 3 give WmAndIcon, and mode 0 (neither bit
        // set) throws.
        if (icon)
            readMode = watermark ? ReadMode.WmAndIcon : ReadMode.WmOnly;
        else if (watermark)
            readMode = ReadMode.WmAndIcon;
        else
            throw new ReaderException("Unknown combination of read parameters");

        // When present, OptionEntry8 overrides the readMode derived from the mode bits, and any
        // value other than the four known ones throws. includeIcon is still taken only from the
        // mode bits.
        if (properties != null && properties.properties.get("OptionEntry8") != null) {
            switch (properties.properties.get("OptionEntry8")) {
                case "OptionValue1":
                    readMode = ReadMode.WmAndIcon;
                    break;

                case "OptionValue3":
                    readMode = ReadMode.WmOnly;
                    break;

                case "OptionValue2":
                    readMode = ReadMode.WmAndIconAlways;
                    break;

                case "OptionValue4":
                    readMode = ReadMode.IconOnly;
                    break;

                default:
                    throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
            }
        }

        // Any value containing the character 1 turns extended range on, so both "1" and "10"
        // enable it, while "0" leaves it off.
        if (properties != null && properties.properties.get("ExtendedReadRange") != null)
            extendedRange = properties.properties.get("ExtendedReadRange").contains("1");

        // The library must be loaded before nativeInitialize, the first native call, runs.
        System.loadLibrary("ImageWatermark");
        start(16L);

        // The returned handle is used by every later read and by nativeUninitialize.
        nativeHandle = nativeInitialize(this.mode, getReadMark(this.imageFormat), readMode.ordinal(), extendedRange);
    }

    /**
     * readMode is passed to the native side as its ordinal, so reordering these constants changes
     * what the native reader receives.
     */
    public enum ReadMode {
        WmAndIcon,
        WmAndIconAlways,
        WmOnly,
        IconOnly
    }

    public long executionTime;
    public boolean extendedRange;
    public boolean includeIcon;
    public ReadMode readMode;

    public final native long nativeInitialize(int mode, int mark, int readMode, boolean extendedRange);

    public final native void nativeUninitialize(long handle);

    public final native String nativeReadImage(long handle, byte[] data, int width, int height, int stride, int mark, int frame);

    @Override
    public void stop() {
        super.stop();
        // The handle is freed after the base stop and then reset to 0, so the freed value is not
        // kept.
        nativeUninitialize(nativeHandle);
        nativeHandle = 0;
    }

    @Override
    public FrameSlot decode(byte[] data, int width, int height, int stride, int frame, boolean force) {
        // Frames are released first, even when the read is then skipped. Without readiness or
        // force, the method returns null without touching the native reader.
        stats.releaseFrames(false);
        if (!canRead() && !force) return null;
        TaskEvent taskEventDecode = new TaskEvent(timeoutMs, TaskEvent.EventType.Reading);
        started = true;
        FrameSlot slot = null;
        stats.values.put("FrameNumber", frame);

        String resultJson = nativeReadImage(nativeHandle, data, width, height, stride, getReadMark(imageFormat), frame);

        // executionTime covers only the native read, measured from the Reading event created just
        // before it.
        executionTime = task.recordEvent(taskEventDecode);

        if (reading)
            stats.values.put("Elapsed_ImageTalbemex", executionTime);

        // This is source buffer update
        TaskEvent taskEventUpdate = new TaskEvent(0L, TaskEvent.EventType.Buffering);
        // Both timing entries are written only while reading: one as a number, the other as text.
        if (reading)
            stats.values.put("LogoExecutionTime", Long.toString(executionTime));

        if (resultJson != null) {
            try {
                JSONObject json = new JSONObject(resultJson);

                int resultCode = json.getInt("eCoreReadResult");
                // A non-zero result code means something was found. When the mode lacked the icon
                // bit, every hit is zeroed, so mode 2 with OptionEntry8 set to OptionValue4
                // (IconOnly) can never return a slot.
                if (resultCode != 0 && !includeIcon) {
                    Log.d("ReaderCpm", "CPM: Found watermark without icon, discarding");
                    resultCode = 0;
                }

                if (resultCode != 0) {
                    String jsonPayload = json.getString("strPayloadPath");
                    Barcode code = new Barcode(jsonPayload);

                    // Every key read below is required. A missing one throws JSONException, which
                    // drops the whole hit even though earlier stats entries were already written.
                    stats.values.put("Reader", json.getString("eCategory"));
                    stats.values.put("Decode_ImageTalbemex", code.source.decodeValue);

                    stats.values.put("Decode_SmartLabel", code.source.decodeValue);

                    stats.values.put("ImageTalbemexFrameNumber", json.getInt("nFrameIndex"));
                    stats.values.put("ImageTalbemex_Scale", json.getDouble("meta_fineScale"));
                    stats.values.put("ImageTalbemex_Rotation", json.getDouble("meta_rotationDegrees"));

                    if (reading) {
                        stats.values.put("ImageTalbemex_PayloadId", json.getInt("meta_payloadId"));
                        stats.values.put("ImageTalbemex_SignalStrength", json.getInt("meta_relativeSignalStrength"));
                        stats.values.put("ImageTalbemex_MessageCorrelation", json.getInt("meta_messageCorrelation"));
                        stats.values.put("ImageTalbemex_CenterX", json.getInt("meta_centerX"));
                        stats.values.put("ImageTalbemex_CenterY", json.getInt("meta_centerY"));
                        stats.values.put("ImageTalbemex_FineScale", json.getDouble("meta_fineScale"));
                        stats.values.put("ImageTalbemex_CoarseScale", json.getInt("meta_coarseScale"));
                        stats.values.put("ImageTalbemex_FineLocationX", json.getInt("meta_fineLocationX"));
                        stats.values.put("ImageTalbemex_FineLocationY", json.getInt("meta_fineLocationY"));
                        stats.values.put("ImageTalbemex_TimeToReadMicroseconds", json.getInt("meta_timeToReadMicroseconds"));
                    }
                    // The result carries its own copy of the collected statistics
                    Attributes statsCopy = new Attributes();
                    // The shallow clone is needed because the same stats map is overwritten on
                    // later frames, and without it a returned slot would show values from later
                    // reads.
                    statsCopy.values = (HashMap) stats.values.clone();
                    slot = new FrameSlot(code, statsCopy, true);
                }
            } catch (JSONException ex) {
                Log.e("ReaderCpm", ex.getMessage());
                Log.e("ReaderCpm", "Invalid JSON data returned from the image native detector");
            }
        }

        // The buffering event is recorded after every native read, whether or not it produced a
        // hit.
        task.recordEvent(taskEventUpdate);
        return slot;
    }
}
