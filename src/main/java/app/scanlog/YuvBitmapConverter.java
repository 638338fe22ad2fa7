package app.scanlog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

/**
 * Provides methods to perform YUV-to-ARGB conversions efficiently using an Android Renderscript.
 */
public class YuvBitmapConverter {


    public RenderScript renderScript;
    public ScriptIntrinsicYuvToRGB yuvIntrinsic;

    public Allocation inputAllocation;
    public Allocation outputAllocation;

    /**
     * lastSize and lastFormat decide when the allocations are rebuilt. lastSize starts at 0x0, so
     * the first non-empty frame always allocates.
     */
    public Point lastSize;
    public int lastFormat;

    /**
     * Instantiates a new YUV-to-ARGB converter.
     * @param context the host context
     */
    public YuvBitmapConverter(Context context) {
        renderScript = RenderScript.create(context);
        yuvIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        lastSize = new Point();
        lastFormat = 0;
    }

    /**
     * Converts YUV data to ARGB.
     * @param data the video frame YUV data
     * @param frameSize the media size (aka frame size)
     * @param imageFormat the image format as one of {@link android.graphics.ImageFormat#NV21} or {@link android.graphics.ImageFormat#YV12}
     * @param rotation the image rotation in degrees
     * @return an {@link android.graphics.Bitmap} of the data
     */
    public Bitmap convertYuvToBitmap(byte[] data, Point frameSize, int imageFormat, int rotation) {

        Log.v("YuvHelper", "YUV: enter");

        Bitmap resultBmp = null;

        try {
            // Allocations are rebuilt only when the frame size or format changes. Otherwise the
            // existing ones are reused.
            if (lastSize.x != frameSize.x || lastSize.y != frameSize.y || lastFormat != imageFormat) {
                Log.v("YuvHelper", "YUV: first time in, allocating RS buffers");

                //
                // RS initialization...
                //

                Type inputType = new Type.Builder(renderScript, Element.createPixel(renderScript, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV)).setX(frameSize.x).setY(frameSize.y).setYuvFormat(imageFormat).create();
                // For NV21, data must hold width*height*3/2 bytes, for example 460800 for a
                // 640x480 frame.
                inputAllocation = Allocation.createTyped(renderScript, inputType, Allocation.USAGE_SCRIPT);
                Type outputType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(frameSize.x).setY(frameSize.y).create();
                outputAllocation = Allocation.createTyped(renderScript, outputType,Allocation.USAGE_SCRIPT);

                // This keeps the caller's Point object itself. Changing that Point afterwards
                // would defeat the size check above.
                lastSize = frameSize;
                lastFormat = imageFormat;
            }

            inputAllocation.copyFrom(data);
            yuvIntrinsic.setInput(inputAllocation);
            yuvIntrinsic.forEach(outputAllocation);

            Log.v("YuvHelper", "YUV: creating target bitmap");

            // Create initial bitmap
            resultBmp = Bitmap.createBitmap(lastSize.x, lastSize.y, Bitmap.Config.ARGB_8888);
            outputAllocation.copyTo(resultBmp);

            Log.v("YuvHelper", "YUV: creating rotated bitmap");

            // Rotate bitmap (keeping original dimensions)
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                // For 90 or 270 degrees the returned bitmap has width and height swapped, so a
                // 640x480 frame becomes 480x640.
                resultBmp = Bitmap.createBitmap(resultBmp, 0, 0, frameSize.x, frameSize.y, matrix, true);
            }
        } catch (OutOfMemoryError e) {
            Log.e("YuvHelper", "YUV: caught OOM in yuvFrameToBitmap");
            resultBmp = null;
        } catch (Exception e) {
            Log.e("YuvHelper", "YUV: " + e.getMessage());
            resultBmp = null;
        }

        Log.v("YuvHelper", "YUV: complete");
        return resultBmp;
    }

}
