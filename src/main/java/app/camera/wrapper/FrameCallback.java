/*
 * Receives each preview frame and stores it as FrameBuffer's single pending frame, updating the
 * frame size under the buffer's lock. It then signals frameAvailable and gives the camera back the
 * displaced frame and every pooled array for reuse.
 */
package app.camera.wrapper;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

public class FrameCallback implements Camera.PreviewCallback {
    
    public static PreviewSizeHolder sizeHolder;
    
    public final FrameBuffer buffer;
    
    public class PreviewSizeHolder {
        public Camera.Size size;
    }
    
    public FrameCallback(){
        // Each construction replaces the static holder, so its size must be set after the last
        // FrameCallback is created.
        sizeHolder = new PreviewSizeHolder();
        buffer = FrameBuffer.getInstance();
    }



    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final Camera.Size previewSize = sizeHolder.size;

        int width = previewSize.width;
        int height = previewSize.height;

        buffer.lock.lock();

        byte[] previousFrame;

        try {

            Point frameSize = buffer.frameSize;
            if (frameSize.x != width || frameSize.y != height) {
                Log.v("FrameQueue", "***** image parameters changed!!!!! ******");
            }

            buffer.frameSize.x = width;
            buffer.frameSize.y = height;

            // Only the newest frame is kept; an older frame nobody consumed is recycled to the
            // camera below.
            previousFrame = buffer.pendingFrame;
            buffer.pendingFrame = data;

            // One permit per frame, so permits can outnumber the single pending frame.
            buffer.frameAvailable.release();

        } finally {
            buffer.lock.unlock();
        }

        if (previousFrame != null) {
            camera.addCallbackBuffer(previousFrame);
        }

        byte[] returned;

        // Drains the whole pool, returning every array the consumer released.
        while (true) {
            returned = buffer.bufferPool.poll();
            if (returned == null)
                break;
            camera.addCallbackBuffer(returned);
        }

    }

}
