/*
 * Packs a camera Image into a byte array with Camera2TextureView.packYuv, closes the image, lowers
 * the owner's inFlight count and passes the bytes with the stored size to the owner's callback; an
 * IllegalStateException at any of these steps ends the task silently.
 */
package app.camera.wrapper;

import android.media.Image;

public class FrameSaveTask implements Runnable {
    public final Camera2TextureView.FrameOwner owner;
    public final Image image;
    public final int width;
    public final int height;

    public FrameSaveTask(Camera2TextureView.FrameOwner owner, Image image, int width, int height) {
       this.owner = owner;
       this.image = image;
       this.width = width;
       this.height = height;
    }

    @Override
    public void run() {
        try {
            byte[] imageBuffer = Camera2TextureView.packYuv(owner.owner, image);
            image.close();
            owner.inFlight--;
            owner.callback.onFrame(imageBuffer, width, height);
        } catch (IllegalStateException ignored) {
            // The image may already be closed; ignore.
        }
    }
}
