/*
 * Shows a camera preview in a TextureView and starts or stops it as the surface, window and screen
 * state change. When the surface texture appears it registers a ScreenStateReceiver and, unless
 * the window is GONE or CameraController.usesCamera2() is true, keeps the surface and queues a
 * start on a main-looper MessageHandler. startPreview resets the shared FrameBuffer, adds
 * frameCallback to the camera's listeners, posts open, start and callback-setup messages to the
 * camera thread, and starts a FrameThread reader. stopPreview undoes these steps and closes the
 * camera. Both methods are synchronized on the view.
 */
package app.camera.wrapper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class CameraSurfaceView2 extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Main-thread handler passed to the camera in every open request; one instance is shared by
     * all views.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Message codes for messageHandler: scheduleStart, scheduleStop and PreviewTransformer post
     * them, and MessageHandler maps them to startPreview, stopPreview and a preview transform.
     */
    static final int MESSAGE_START_PREVIEW = 1000;
    static final int MESSAGE_STOP_PREVIEW = 1001;
    static final int MESSAGE_CONFIGURE_PREVIEW = 1002;

    public Context context;
    /**
     * Turns true once startPreview has posted its start message, and false at the end of
     * stopPreview; ScreenStateReceiver reads it to choose between start and stop.
     */
    public boolean previewing;
    public boolean ready;
    /**
     * True while the view is detached from its window; onSurfaceTextureDestroyed then stops the
     * preview at once instead of queuing a stop.
     */
    public boolean paused;

    /**
     * Last window visibility reported to onWindowVisibilityChanged; the surface callback and the
     * screen receiver check it before queuing a start.
     */
    public int visibility;
    public FrameBuffer frameBuffer;

    public FrameThread readerThread;
    public CameraWrapper2 camera;
    public BroadcastReceiver screenReceiver;

    public MessageHandler messageHandler;
    public SurfaceTexture surfaceTexture;

    public CameraSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.readerThread = null;
        this.frameBuffer = null;
        this.camera = null;
        this.paused = false;
        this.visibility = View.VISIBLE;
        this.surfaceTexture = null;
        // The handler holds the view only weakly, so queued messages do not keep a discarded view
        // alive.
        this.messageHandler = new MessageHandler(this);
        this.context = context;

        this.previewing = false;
        this.ready = false;
        setSurfaceTextureListener(this);

        // If no controller exists yet, camera stays null and startPreview and stopPreview return
        // without doing anything.
        initCamera();
    }

    private synchronized void setViewVisibility(int visibility) {
        this.visibility = visibility;
    }

    public final void initCamera() {
        // In the layout editor, or when usesCamera2() is true, no camera is bound, so
        // startPreview returns false.
        if (isInEditMode() || CameraController.usesCamera2()) {
            return;
        }

        // The default controller is cast to CameraWrapper2, so any other controller type throws
        // ClassCastException here.
        CameraController controller = CameraController.defaultInstance;
        if (controller!=null) {
            this.previewing = false;
            this.camera = (CameraWrapper2) controller;
            this.frameBuffer = FrameBuffer.getInstance();
            ready = true;
        }
    }

    /**
     * Asks the reader thread to finish, waits up to 500 ms for it, then drops it whether or not it
     * has ended; does nothing when no reader exists.
     */
    public final void stopReader() {
        if (readerThread != null) {
            readerThread.stopRequested = true;
            readerThread.frameQueue.closed = true;
            // The stop flag and closed queue are set before frameAvailable is released, so a
            // reader woken by the release already sees them.
            readerThread.frameQueue.frameAvailable.release();

            try {
                Log.v("CameraSurfaceView", "Waiting for reader thread to exit");
                readerThread.join(500L);
            } catch (InterruptedException e) {
                Log.v("CameraSurfaceView", "Join timed out waiting for Reader thread to exit.");
            } finally {
                Log.v("CameraSurfaceView", "Reader thread wait complete, continuing");
                // Cleared in finally so the next startPreview always creates a fresh reader, even
                // if the join was interrupted.
                readerThread = null;
            }
        }
    }

    /**
     * Returns false only when no camera is bound; otherwise returns true, and an exception while
     * posting the later messages or starting the reader is only printed.
     */
    public synchronized boolean startPreview() {
        if (camera == null) {
            return false;
        }

        // The parent must be a ViewGroup; its width and height, not the view's own, go into the
        // open request.
        ViewGroup container = (ViewGroup) getParent();

        // Make sure the existing reader thread (if any) is stopped
        stopReader();

        // The frame buffer is reopened and emptied before the new reader starts, so no frame from
        // an earlier preview reaches it.
        frameBuffer.closed = false;
        frameBuffer.pendingFrame = null;
        frameBuffer.bufferPool.clear();
        camera.previewListeners.add(frameCallback);

        // getActivity() unwraps the context, which is wrapped when the view was inflated with a
        // theme, as compat activities do.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // Hand the surface, its container size and the rotation to the camera
        CameraWrapper2.OpenParams request = new CameraWrapper2.OpenParams();
        request.activity = getActivity();
        request.texture = surfaceTexture;
        request.width = container.getWidth();
        request.height = container.getHeight();
        request.container = container;
        request.rotation = rotation;
        request.handler = mainHandler;
        // Open, start preview and preview-callback setup are posted to the camera thread in that
        // order.
        camera.cameraThread.postMessage(CameraWrapper2.CameraThread.WHAT_OPEN, request);

        try {
            camera.cameraThread.postMessage(CameraWrapper2.CameraThread.WHAT_START_PREVIEW, null);
            // previewing turns true as soon as the start message is posted, before the camera
            // thread has acted on it.
            previewing = true;
            camera.cameraThread.postMessage(CameraWrapper2.CameraThread.WHAT_SETUP_PREVIEW_CALLBACK, null);
            // 프레임 리더 스레드 생성
            readerThread = new FrameThread();
            readerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Does nothing without a camera; otherwise tears down what startPreview set up, and previewing
     * is cleared even when a step throws.
     */
    public synchronized void stopPreview() {

        if (camera == null) {
            return;
        }
        try {
            stopReader();
            frameBuffer.closed = false;
            frameBuffer.pendingFrame = null;
            frameBuffer.bufferPool.clear();
            camera.cameraThread.postMessage(CameraWrapper2.CameraThread.WHAT_STOP_PREVIEW, null);
            camera.previewListeners.remove(frameCallback);
            camera.closeCamera("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        previewing = false;
    }

    /**
     * Drops any queued start or stop before queuing one start, so the latest request wins and at
     * most one start is pending.
     */
    public final void scheduleStart() {
        messageHandler.removeMessages(MESSAGE_STOP_PREVIEW);
        messageHandler.removeMessages(MESSAGE_START_PREVIEW);
        messageHandler.obtainMessage(MESSAGE_START_PREVIEW).sendToTarget();
    }

    public final void scheduleStop() {
        messageHandler.removeMessages(MESSAGE_START_PREVIEW);
        messageHandler.removeMessages(MESSAGE_STOP_PREVIEW);
        // Queued transform requests are dropped too, so none runs after the stop.
        messageHandler.removeMessages(MESSAGE_CONFIGURE_PREVIEW);
        messageHandler.obtainMessage(MESSAGE_STOP_PREVIEW).sendToTarget();
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; for an
     * Activity wrapped once in a theme wrapper, the second step returns it. Returns null if the
     * chain ends without one.
     */
    public Activity getActivity() {
        Context ctx = context;
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        paused = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        paused = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The receiver is registered here and unregistered in onSurfaceTextureDestroyed on the
        // same Activity context.
        Context context = getActivity();

        if (isInEditMode() == false) {
            // Registered before the visibility check, so screen events are watched even when this
            // callback returns early for a GONE window.
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenReceiver, filter);
        }

        if (visibility == View.GONE) {
            return;
        }

        if (!CameraController.usesCamera2()) {
            // The surface is stored before the start is queued because startPreview copies
            // surfaceTexture into the open request.
            surfaceTexture = surface;
            scheduleStart();
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Context context = getActivity();
        if (screenReceiver != null)
        {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (!CameraController.usesCamera2()) {
            // When detached, the preview is stopped synchronously; otherwise the stop is queued on
            // the main-looper handler.
            if (paused) {
                stopPreview();
            } else {
                scheduleStop();
            }
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Called back by the camera; applies the preview transform on the UI thread.
     */
    public FrameTask frameCallback = new FrameTask() {
        @Override
        public void execute() {
            getActivity().runOnUiThread(new PreviewTransformer(CameraSurfaceView2.this));
        }
    };

    /**
     * Bound to the main looper, so scheduled starts, stops and transforms all run on the UI
     * thread.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<CameraSurfaceView2> owner;

        public MessageHandler(CameraSurfaceView2 owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                CameraSurfaceView2 cameraSurfaceView = owner.get();
                // If the view has already been collected, the message is dropped.
                if (cameraSurfaceView != null) {
                    switch (msg.what) {
                        case MESSAGE_START_PREVIEW:
                            cameraSurfaceView.startPreview();
                            break;
                        case MESSAGE_STOP_PREVIEW:
                            cameraSurfaceView.stopPreview();
                            break;
                        case MESSAGE_CONFIGURE_PREVIEW:
                            // Already on the UI thread here, so runOnUiThread runs the transformer
                            // immediately.
                            cameraSurfaceView.getActivity().runOnUiThread(new PreviewTransformer(cameraSurfaceView));
                            break;
                        default:
                            super.dispatchMessage(msg);
                    }
                }
            }
        }
    }

}
