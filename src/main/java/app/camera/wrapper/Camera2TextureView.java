package app.camera.wrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.talbemex.dms.helpers.camerahelper.Planar;
import com.eldazo.scanm.service.wrapper.camera.CameraInitProvider;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Camera preview view for API 21 and higher that renders through a TextureView
 * and drives the camera through the Camera2 API.
 */
@TargetApi(21)
public class Camera2TextureView extends CameraSurfaceView2 implements TextureView.SurfaceTextureListener {
    public static String TAG = Camera2TextureView.class.getName();

    public Surface surface = null;
    public boolean usingCamera2 = false;
    public boolean surfaceDestroyed = false;

    // Properties used when using Camera2
    public Camera2Wrapper cameraWrapper;
    public Handler handler;
    public HandlerThread handlerThread;

    /**
     * Per-open reader state: the in-flight image count (inFlight), the view whose handler packs the
     * frames, and the client that receives them.
     */
    public static class FrameOwner extends Camera2Wrapper.ReaderConfig {
        public final Camera2TextureView owner;
        public final CameraWrapper callback;

        public FrameOwner(Camera2TextureView owner, CameraWrapper callback, int maxImages) {
            super(maxImages);
            this.owner = owner;
            this.callback = callback;
        }
    }

    public Camera2TextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerSurfaceListener();
    }

    /**
     * Does the work of registering the surface view listener
     */
    private void registerSurfaceListener() {
        // skipped inside the layout editor
        if(!isInEditMode()){
            // The base view has attached the listener already; this path runs only when the surface
            // fix is in use and a default controller exists. Only it sets ready, which is what
            // initialize checks.
            if(CameraController.usesCamera2() && CameraController.defaultInstance != null) {
                setSurfaceTextureListener(this);
                ready = true;
            }
        }
    }

    /**
     * Tries initCamera first. If ready is still false, registration is tried again so that a
     * controller that now exists can be picked up.
     */
    public void initialize(){
        // if we are ready, we are done
        if(!ready){
            initCamera();
        }
        if(!ready){
            // try again after allowing the camera controller to set itself up
            registerSurfaceListener();
        }
    }

    @Override
    public synchronized boolean startPreview() {
        if(CameraController.usesCamera2()){
            //Try to open the new Camera2 renderer
            if(!openCamera2())
                return super.startPreview();
            return true;
        }
        return super.startPreview();
    }

    @Override
    public synchronized void stopPreview() {
        if(CameraController.usesCamera2()) {
            releaseCamera();
        }else{
            super.stopPreview();
        }
    }

    /**
     * Undoes openCamera2. It removes the frame callback that openCamera2 added and stops the
     * handler thread, so the next open starts a fresh thread.
     */
    private void releaseCamera(){
        if(cameraWrapper != null) {
            cameraWrapper.stopPreview();
            cameraWrapper.previewListeners.remove(frameCallback);
        }

        if(handlerThread != null) {
            // quitSafely lets messages already queued run before the looper stops.
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }

        previewing = false;
    }

    /**
     * Opens the camera through the Camera2 API and sets up the image reader that
     * delivers preview frames. Returns whether the preview was started.
     */
    public final boolean openCamera2() {
        CameraController controller = CameraController.defaultInstance;
        cameraWrapper = (Camera2Wrapper) controller;
        if(cameraWrapper == null)
            return false;

        cameraWrapper.previewListeners.add(frameCallback);

        // The thread is created once and reused until releaseCamera clears it.
        if(handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        // Copies the current surface, so onSurfaceTextureAvailable must assign surface before
        // calling here.
        cameraWrapper.outputSurface = surface;
        cameraWrapper.readerConfig = new FrameOwner(this, controller.errorListener, cameraWrapper.maxImages);
        CameraWrapper errorListener = controller.errorListener;
        // Without a CameraPreview listener nothing is opened and false is returned.
        if(errorListener == null || !(errorListener instanceof CameraPreview)){
            previewing = false;
        }else{
            CameraController.defaultPreviewSize = ((CameraPreview) errorListener).getPreviewSize(0);

            // Set before the reader is built, because the reader takes its format from this field.
            CameraController.previewFormat = ImageFormat.YUV_420_888;

            // The reader holds at most maxImages frames. Acquiring more than that without closing
            // earlier ones throws IllegalStateException.
            cameraWrapper.imageReader = ImageReader.newInstance(CameraController.defaultPreviewSize.x,
                    CameraController.defaultPreviewSize.y, CameraController.previewFormat, cameraWrapper.maxImages);
            Camera2Wrapper.previewSurface = cameraWrapper.imageReader.getSurface();
            // Frames arrive on backgroundHandler. If that handler is null, ImageReader calls back
            // on this thread's looper.
            cameraWrapper.imageReader.setOnImageAvailableListener(new ImageAvailableListener(cameraWrapper), cameraWrapper.backgroundHandler);

            cameraWrapper.mediaScanner = new MediaScannerConnection(CameraInitProvider.instance.context, new ScannerConnectionClient(cameraWrapper));

            // connect returns before the connection is made, and the client is told when it is
            // ready.
            cameraWrapper.mediaScanner.connect();
            previewing = true;
        }

        return previewing;
    }

    /**
     * Reuses the controller's yuvBuffer and allocates a larger direct buffer only when a frame
     * needs more room.
     */
    public static byte[] packYuv(Camera2TextureView view, Image image){
        int height = image.getHeight();
        int width = image.getWidth();

        Camera2Wrapper camera2Wrapper = (Camera2Wrapper) CameraController.defaultInstance;

        // A full luma plane plus two quarter-size chroma planes: 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        int size = width * height * 3 / 2;

        ByteBuffer buf = camera2Wrapper.yuvBuffer;

        if (buf == null || buf.capacity() < size) {
            buf = ByteBuffer.allocateDirect(size);
            camera2Wrapper.yuvBuffer = buf;
        }
        buf = camera2Wrapper.yuvBuffer;

        ((Buffer) buf).clear();

        Image.Plane[] planes = image.getPlanes();
        // Strides are read from plane 1 and applied to both chroma planes. A row stride below the
        // width is treated as planar chroma, giving a chroma width of width / 2; otherwise the
        // full width is kept.
        int pixelStride = planes[1].getPixelStride();
        int rowStride = planes[1].getRowStride();
        // chroma rows narrower than the image hold half the width
        int chromaWidth = rowStride < width ? width / 2 : width;
        // Rounded up, so a final row shorter than rowStride is counted too.
        int chromaHeight = (planes[1].getBuffer().capacity() + rowStride - 1) / rowStride;

        Planar.packYvuInterleaved(((Buffer) buf).flip(), planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                width, height, chromaWidth, chromaHeight, pixelStride, rowStride);
        return buf.array();
    }

    /**
     * TextureView Implementation.
     */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface is created before openCamera2 runs, because openCamera2 hands it to the
        // controller.
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);

        usingCamera2 = false;
        this.surface = new Surface(surfaceTexture);

        if (!usingCamera2 && !previewing && CameraController.usesCamera2()) {
            if (openCamera2()) {
                Log.i(TAG, "Using Camera2 API");
                usingCamera2 = true;
            }
        }
        // Cleared last, so onVisibilityChanged acts again only after the camera has been opened on
        // the new surface.
        surfaceDestroyed = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        super.onSurfaceTextureDestroyed(surfaceTexture);

        // cleanup Camera2 if used it
        if (CameraController.usesCamera2()) {
            if (cameraWrapper != null) {
                cameraWrapper.stopPreview();
            }
        }
        // Released only after the camera preview above has been stopped, so the camera never draws
        // into a released Surface.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // previewing must be false for the next onSurfaceTextureAvailable to reopen the camera.
        previewing = false;
        this.surfaceDestroyed = true;
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // for Camera2 if the surface was recreated, wait for it to appear before
        // opening the camera again
        if (!usingCamera2 || surfaceDestroyed)
            return;
        // Only INVISIBLE releases the camera. GONE matches neither branch and leaves the camera
        // running.
        if (INVISIBLE == visibility) {
            if (previewing) {
                releaseCamera();
            }
        } else if (visibility == VISIBLE) {
            if (!previewing) {
                openCamera2();
            }
        }
    }
}
