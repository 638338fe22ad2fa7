/*
 * Wraps a native barcode decoder as a scheduled reader. The constructor reads two options from
 * Properties, starts the base reader and creates a native handle, and stop frees that handle. Each
 * decode call crops the frame to the normalized region, passes the pixels to native code and
 * parses the returned JSON. It turns the first decoded code into a Barcode whose source string
 * joins a symbology tag and the value. Location points are shifted back into full-frame
 * coordinates and kept in the shared stats map, and a copy of that map goes into the returned
 * FrameSlot.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import app.HmacSigner;
import app.barcode.Barcode;
import app.reader.Attributes;
import app.reader.FrameSlot;
import app.reader.Properties;
import app.reader.ReaderBase.ImageSymbology;
import app.reader.ReaderBase.NoSymbology;
import app.reader.ReaderBase.Symbology;
import app.reader.ReaderException;
import app.video.capture.ImageFormat;
import vision.reader.BaseReader;
import vision.reader.result.BarcodeCode;
import vision.reader.result.DetectionPoints;
import vision.reader.result.ReadResults;
import vision.schedule.Scheduler;
import vision.schedule.TaskEvent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderBarcode extends BaseReader {
    private static final String TAG = "ReaderBarcode";
    /**
     * Crop origin and full frame size from the latest decode; decode sets them before the native
     * call and uses them afterwards to shift location points and bounds-check them.
     */
    public int offsetX, offsetY, frameWidth, frameHeight;
    /**
     * Defaults to true, and only the property value "0" turns it off; it reaches the native reader
     * once, in the constructor.
     */
    public boolean optionEntryEnabled; // option entry 1 enabled
    /**
     * Defaults to 0 unless the InvertedReadInterval property is set; this class passes it to
     * native code only in the constructor, so later changes to the field are not sent on.
     */
    public int invertedReadInterval; // inverted image read interval
    /**
     * Each symbology listed here gets its own tag in decode; any other symbology falls to the
     * OTHER tag.
     */
    public static ImageSymbology[] supportedFormats = new ImageSymbology[]{
            ImageSymbology.Image_1D_UPCA,
            ImageSymbology.Image_1D_UPCE,
            ImageSymbology.Image_1D_EAN13,
            ImageSymbology.Image_1D_EAN8,
            ImageSymbology.Image_1D_Code39,
            ImageSymbology.Image_1D_Code128,
            ImageSymbology.Image_1D_DataBar,
            ImageSymbology.Image_1D_DataBar_Expanded,
            ImageSymbology.Image_QRCode,
            ImageSymbology.Image_1D_ITF_GTIN_14,
            ImageSymbology.Image_1D_ITF_Variable};

    /**
     * Properties are parsed before the native handle exists because nativeSetOptions needs both
     * values; a non-numeric InvertedReadInterval makes Integer.valueOf throw NumberFormatException
     * out of the constructor.
     */
    public ReaderBarcode(int mode, Properties params, ImageFormat imageFormat, boolean collectStats) throws ReaderException {
        super("Barcode", Scheduler.SourceKind.Barcode, mode, params, imageFormat, Scheduler.Priority.Medium, collectStats);

		// Loads the library behind the native methods below; this must happen before
		// nativeInitialize is called.
		System.loadLibrary("ImageBarcode");
		optionEntryEnabled = true;
        invertedReadInterval = 0;

        if (params != null) {
            String optionEntryParam = params.properties.get("OptionEntry1");
            if (optionEntryParam != null) {
                // Any value other than exactly "0", such as "1" or "yes", enables the option.
                optionEntryEnabled = (optionEntryParam.compareTo("0") == 0) ? false : true;
            }
            optionEntryParam = params.properties.get("InvertedReadInterval");
            if (optionEntryParam != null) {
                Integer param = Integer.valueOf(optionEntryParam);
                if (param != null) {
                   invertedReadInterval = param.intValue();
                }
            }
        }

		offsetX = offsetY = 0;
        super.start(16);
        // This handle is passed to every later native call and reset to 0 in stop.
        nativeHandle = nativeInitialize(mode);
        nativeSetOptions(nativeHandle, invertedReadInterval, optionEntryEnabled);
	}

	/**
	 * Returns null when the reader may not read and the caller is not waiting for a hit, and also
	 * when no code is decoded; otherwise returns a FrameSlot holding the barcode and a snapshot of
	 * the stats.
	 */
	@Override
	public FrameSlot decode(byte[] data, int width, int height, int stride, int frameNo, boolean waitForHit) {
		if (!closed)
		{
			closed =true;
		}

		stats.releaseFrames(false);

		FrameSlot frame = null;
		// With waitForHit true the frame is decoded even when canRead reports false.
		boolean running = canRead();
		String resultJson = null;

		if(running || waitForHit) {

            TaskEvent rawEvent = new TaskEvent(timeoutMs, TaskEvent.EventType.Reading);

            started = true;
            stats.values.put("FrameNumber", frameNo);

            frameWidth = width;
            frameHeight = height;
            // The region is held as fractions of the frame and scaled to pixels here: for a
            // 1280x720 frame with region left 0.25, top 0.5, width 0.5 and height 0.25, the crop
            // is x 320, y 360, w 640, h 180.
            int x = Math.round(region.left * width);
            int y = Math.round(region.top * height);
            int w = Math.round(region.width() * width);
            int h = Math.round(region.height() * height);
            // The crop origin is kept so that location points can later be shifted by it into
            // full-frame coordinates.
            offsetX = x;
            offsetY = y;

            resultJson = nativeReadImage(nativeHandle, data, width, height, stride, x, y, w, h, getReadMark(imageFormat), frameNo);
            // The native reader returns a JSON object containing locations, barcode values and performance data.
            long elapsedBarcode = task.recordEvent(rawEvent);
            // The Reading time goes into stats only while reading is set; the Buffering event
            // started next is recorded at the end whether or not a code was found.
            if (reading) {
                stats.values.put("Elapsed_Barcode", elapsedBarcode);
            }
            rawEvent = new TaskEvent(0, TaskEvent.EventType.Buffering);

            if (resultJson != null) {
                String format = null;
                DetectionPoints location = null;
                Uri barcodeUri = null;
                // Collects every location and code from the JSON, though only the first of each is
                // used below.
                ReadResults results = new ReadResults();
                boolean validJS = true;

                // A missing locations, barcodes, perfdata or frame key, or a non-object entry,
                // throws JSONException and clears validJS, so the whole frame yields no result
                // even if codes were already parsed.
                try {
					//  parse json data into ReadResults object
                    JSONObject json = new JSONObject(resultJson);
                    JSONArray locations = json.getJSONArray("locations");
                    JSONArray barcodes = json.getJSONArray("barcodes");
                    JSONArray perfdata = json.getJSONArray("perfdata");

                    if (locations != null) {
                        for (int i = 0; i < locations.length(); i++) {
                            DetectionPoints loc = DetectionPoints.fromJson(locations.getJSONObject(i));
                            if (loc != null) {
                                results.pointsList.add(loc);
                            }
                        }
                    }
                    if (barcodes != null) {
                        for (int i = 0; i < barcodes.length(); i++) {
                            BarcodeCode code = BarcodeCode.fromJson(barcodes.getJSONObject(i));
                            if (code != null) {
                                results.codes.add(code);
                            }
                        }
                    }
                    if (perfdata != null) {
                        for (int i = 0; i < perfdata.length(); i++) {
                            ReadResults.Mark mark = results.new Mark();
                            JSONObject jsmark = perfdata.getJSONObject(i);
                            boolean validMark;
                            // A perfdata entry is counted only if it has integer operation, time
                            // and success fields; a bad entry is logged and skipped without
                            // failing the frame.
                            try {
                                jsmark.getInt("operation");
                                jsmark.getInt("time");
                                jsmark.getInt("success");
                                validMark = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                validMark = false;
                            }
                            if (validMark) {
                                results.marks.add(mark);
                            }
                        }
                    }
                    // Only checks that an integer frame field exists; its value is not used.
                    json.getInt("frame");
                } catch (JSONException e) {
                    e.printStackTrace();
                    validJS = false;
                }

                // A result is built only from valid JSON holding at least one code; otherwise
                // format stays null and decode returns null.
                if (validJS && results.codes.size() != 0) {
					// multiple barcodes are not handled yet
                    location = results.pointsList.size() == 0 ? null : results.pointsList.get(0);
                    BarcodeCode code = results.codes.size() == 0 ? null : results.codes.get(0);
                    if (code != null) {
                        String val = code.value;
                        Symbology symbology = code.format;
                        // A Uri is derived in one of three ways. With no scheme, or with a line
                        // break in the value, a Uri is made only if the whole raw value matches
                        // Patterns.WEB_URL. With a scheme containing "http", the HmacSigner string
                        // is parsed. Any other scheme keeps the parsed Uri as it is.
                        Uri uri = Uri.parse(HmacSigner.toUriString(val));
                        String scheme = uri.getScheme();
                        if (scheme == null || val.contains("\n") || val.contains("\r")){
                            if (Patterns.WEB_URL.matcher(val).matches()) {
                                barcodeUri = Uri.parse(val);
                            }
                        } else if (uri.getScheme().contains("http")){
                            String newUri = HmacSigner.toUriString(val);
                            barcodeUri = Uri.parse(newUri);
                        } else {
                            barcodeUri = uri;
                        }
                        // Only QR codes take the Uri form of the value, and only when a Uri was
                        // made; every other symbology keeps the raw decoded value.
                        if (symbology == ImageSymbology.Image_QRCode) {
                            if (barcodeUri != null) {
                                val = barcodeUri.toString();
                            }
                        } else {
                            val = code.value;
                        }
                        // Undefined is tested before the switch because the switch casts the
                        // symbology to ImageSymbology. The result is a fixed tag plus the value,
                        // e.g. EAN13 code 4006381333931 gives
                        // "Barcode.EAN13.DEFAULT.v0.4006381333931".
                        if (symbology == NoSymbology.Undefined) {
                            format = "Barcode.OTHER.DEFAULT.v0." + val;
                        } else {
                            switch ((ImageSymbology) symbology){
                                case Image_1D_UPCA:
                                    format = "Barcode.UPCA.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_UPCE:
                                    format = "Barcode.UPCE.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_EAN8:
                                    format = "Barcode.EAN8.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_EAN13:
                                    format = "Barcode.EAN13.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_Code39:
                                    format = "Barcode.CODE39.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_Code128:
                                    format = "Barcode.CODE128.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_DataBar:
                                    format = "Barcode.DATABAR_OMNIDIRECTIONAL.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_DataBar_Expanded:
                                    format = "Barcode.DATABAR_EXPANDED.DEFAULT.v0." + val;
                                    break;
                                case Image_QRCode:
                                    format =  "Barcode.QRCODE.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_ITF_GTIN_14:
                                    format = "Barcode.ITF_GTIN_14.DEFAULT.v0." + val;
                                    break;
                                case Image_1D_ITF_Variable:
                                    format = "Barcode.ITF.DEFAULT.v0." + val;
                                    break;
                                default:
                                    format = "Barcode.OTHER.DEFAULT.v0." + val;
                                    break;
                            }
                        }
                    }
                }

                // format is non-null only when a code was decoded, so only then is a FrameSlot
                // made.
                if (format != null) {
                    Barcode barcode = new Barcode(format);

                    stats.values.put("Decode_Barcode", barcode.source.value);

                    // Promote the barcode's location into the frame context as a set of detection points.
                    if (location != null && reading) {
                        // Points are changed in place by the crop origin, so a point (10, 20) in a
                        // crop at (320, 360) becomes (330, 380).
                        List<Point> points = location.points;
                        if (points != null) {
                            boolean inBounds = false;

                            // The shift is skipped when the crop starts at the frame origin, since
                            // adding zero would change nothing.
                            if (offsetX != 0 || offsetY != 0) {
                                for (Point pt : points) {
                                    pt.offset(offsetX, offsetY);
                                }
                            }
                            // The location is stored if at least one point lies inside the full
                            // frame; it is dropped with a log line only when every point falls
                            // outside.
                            for (Point pt : points) {
                                if (pt.x >= 0 &&
                                        pt.x < frameWidth &&
                                        pt.y >= 0 &&
                                        pt.y < frameHeight) {
                                    inBounds = true;
                                }
                            }
                            if (inBounds) {
                                stats.values.put("BarcodeLocation", points);
                            } else {
                                Log.i(TAG, "BC: no location pts within frame");
                            }
                        }
                    }

                    Attributes statsCopy = new Attributes();
                    // The stats map is cloned as a shallow HashMap copy, so the FrameSlot keeps
                    // this frame's entries while later frames go on writing to stats.
                    statsCopy.values = (HashMap) stats.values.clone();
                    frame = new FrameSlot(barcode, statsCopy, true);
                }
            }
            task.recordEvent(rawEvent);

        } // if(running)
		return(frame);
	}

    /**
     * Stops the base reader, then frees the native reader and zeroes the handle so a freed value
     * is not kept.
     */
    @Override
	public void stop()
	{
		super.stop();
		nativeUninitialize(nativeHandle);
        nativeHandle = 0;
	}

	/**
	 * Implemented in the library loaded by the constructor. nativeReadImage returns the JSON text
	 * that decode parses, or null, in which case decode returns null.
	 */
	public final native long nativeInitialize(int options);
	public final native String nativeReadImage(long handle, byte[] data, int width, int height, int ystride, int x, int y, int regionWidth, int regionHeight, int mark, int frameNo);
	public final native void nativeSetOptions(long handle, int invertedReadInterval, boolean optionEntryEnabled);
	public final native void nativeUninitialize(long handle);
}
