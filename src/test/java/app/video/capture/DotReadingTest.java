/*
 * Tests the path from an NV21 frame through the screen's reader to ScanCameraActivity's
 * pendingTask, and a reader built with extra properties. They also check how Barcode splits a
 * dotted payload into symbology, value, decodeValue, dotId and suffix. A frame carries its payload
 * as ASCII at the start of the luminance plane, and the callers add the NUL terminator themselves.
 */
package app.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import app.barcode.Barcode;
import app.camera.ScanRequest;
import app.reader.Properties;
import app.reader.ReaderBase.ImageSymbology;
import app.reader.ReaderBase.NoSymbology;

import com.eldazo.tfit.controller.ScanCameraActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotReadingTest {

    // An NV21 preview frame whose luminance plane begins with the given text.
    private static byte[] frame(String yStart) {
        // 640*480*3/2 = 460800 bytes; the text is copied to offset 0 and the rest stays zero.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        byte[] text = yStart.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, nv21, 0, text.length);
        return nv21;
    }

    @Test
    public void aFrameWithADotReachesTheScanControllerAndOtherFramesDoNot() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Set before create, as the screen reads it when it starts.
        ScanCameraActivity.scanFlag = "Y";
        ScanCameraActivity scan = Robolectric.buildActivity(ScanCameraActivity.class).create().get();
        // The screen's reader, as initCamera makes it: Image_Talbemex + Image_SmartLabel.
        scan.trackerHolder = new ScanRequest(scan, 3, null, ImageFormat.YUV420);

        // Text with no dot must leave pendingTask null after the looper idles.
        scan.trackerHolder.processFrame(frame("no dot here"), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scan.pendingTask);

        scan.trackerHolder.processFrame(frame("GC41.KE.WOM1.v5.00012345\0"), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        // The dotId is the text without its NUL, and the symbology is Image_Talbemex.
        assertEquals("GC41.KE.WOM1.v5.00012345", scan.pendingTask.symbol.source.dotId);
        assertEquals(ImageSymbology.Image_Talbemex, scan.pendingTask.symbol.symbology);
    }

    @Test
    public void aReaderWithPropertiesReadsDotsToo() throws Exception {
        Properties properties = new Properties();
        properties.properties = new HashMap<>();
        properties.properties.put("ExtendedReadRange", "1");
        // An anonymous subclass with an empty body is built from the properties map; its first
        // reader's results are read straight after processFrame, with no looper idle.
        VideoCaptureReader reader = new VideoCaptureReader(3, properties, ImageFormat.YUV420) {};

        reader.processFrame(frame("GC41.KE.WOM1.v5.00012345\0"), 640, 480);
        assertEquals("GC41.KE.WOM1.v5.00012345", reader.readers.get(0).results.barcode.source.dotId);
    }

    @Test
    public void payloadPathsSplitIntoTheirFields() {
        // The trailing ".R" selects Image_SmartLabel; decodeValue is the fifth dotted field, while
        // dotId keeps the whole string with the suffix.
        Barcode smartLabel = new Barcode("GC41.KE.WOM1.v5.00071979.R");
        assertEquals(ImageSymbology.Image_SmartLabel, smartLabel.symbology);
        assertEquals("00071979", smartLabel.source.decodeValue);
        assertEquals("GC41.KE.WOM1.v5.00071979.R", smartLabel.source.dotId);

        // Barcode text keeps its dots and gives no suffix.
        Barcode qr = new Barcode("Barcode.QRCODE.DEFAULT.v0.http://a.example/AR");
        assertEquals(ImageSymbology.Image_QRCode, qr.symbology);
        assertEquals("http://a.example/AR", qr.source.value);
        assertNull(qr.source.suffix);

        // Text with no dots has Undefined symbology.
        assertEquals(NoSymbology.Undefined, new Barcode("GC41").symbology);
    }
}
