/*
 * Camera preview TextureView that installs itself as its own surface listener, shares each new
 * SurfaceTexture with the global CameraController, and forwards every surface callback to an
 * optional external listener. Construction publishes the view through the SurfaceViewHolder
 * singleton. When a texture becomes available, it is first handed to the controller and painted
 * opaque black through a short-lived EGL context. Only then do the base view and the external
 * listener see it. When the texture is destroyed, the controller's reference is cleared and the
 * view is marked released.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import app.camera.wrapper.Camera2TextureView;
import app.camera.wrapper.CameraController;
import app.camera.wrapper.SurfaceViewHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class CameraSurfaceView extends Camera2TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Optional listener that receives each surface callback after this view's own handling. The
     * constructor resets it to null when a holder exists, so it has to be assigned after
     * construction.
     */
    public TextureView.SurfaceTextureListener externalListener;
    // Set once the surface is gone; CameraPreview then leaves this stale view alone.
    public boolean released;

    public CameraSurfaceView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        final CameraController camera = CameraController.defaultInstance;
        if (camera != null) {
            camera.isSmoothZoomSupported();
        }
        // The base view has already installed these callbacks; the holder lets CameraPreview
        // reach this view.
        SurfaceViewHolder surfaceHolder = SurfaceViewHolder.getInstance();
        // With no holder, the view is not published and does not install itself as listener, so
        // the base view's callbacks stay in place and the externalListener forwarding below is
        // never wired up.
        if (surfaceHolder != null) {
            surfaceHolder.surfaceView = this;
            externalListener = null;
            setSurfaceTextureListener(this);
        }
    }

    /**
     * Binds a view inflated before the controller existed to the controller now set, and starts
     * the preview if the surface is already there.
     */
    public void reopen() {
        initialize();
        // The start is only scheduled when a texture already exists and no preview is running, so
        // calling this twice does not schedule a second start.
        if (surfaceTexture != null && !previewing) {
            scheduleStart();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {


        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureAvailable");

        CameraController camera = CameraController.defaultInstance;
        if (camera != null) {
            // The texture is stored first so that the controller already holds it when the base
            // handler and the external listener run.
            camera.surfaceTexture = surfaceTexture;
        }

        if (surfaceTexture != null) {

            // A temporary EGL display, context and window surface are built only to clear the new
            // texture to opaque black, so nothing undefined shows before camera frames arrive.
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(egl.EGL_DEFAULT_DISPLAY);

            egl.eglInitialize(display, null);
            int[] configAttribs = {egl.EGL_RED_SIZE, 8, egl.EGL_GREEN_SIZE, 8, egl.EGL_BLUE_SIZE, 8,
                    egl.EGL_ALPHA_SIZE, 8, egl.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, egl.EGL_NONE, 0, egl.EGL_NONE};
            // Requests at most one matching config, and configs[0] is used directly below.
            int numConfigs = 1;

            EGLConfig[] configs = new EGLConfig[1];
            int numConfigsOut[] = new int[1];
            egl.eglChooseConfig(display, configAttribs, configs, numConfigs, numConfigsOut);

            EGLConfig config = configs[0];

            int glContextAttrs[] = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, egl.EGL_NONE
            };
            EGLContext context = egl.eglCreateContext(display, config, egl.EGL_NO_CONTEXT, glContextAttrs);
            EGLSurface surface = egl.eglCreateWindowSurface(display, config, surfaceTexture, new int[]{
                    egl.EGL_NONE});
            egl.eglMakeCurrent(display, surface, surface, context);

            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The swap presents the black frame. The window surface is then destroyed so that this
            // EGL producer detaches from the SurfaceTexture, leaving it free for the camera to
            // attach.
            egl.eglSwapBuffers(display, surface);
            egl.eglDestroySurface(display, surface);
            // Everything is unbound before the context is destroyed and the display terminated, so
            // no EGL state stays current on this thread.
            egl.eglMakeCurrent(display, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }

        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        if (externalListener != null) {
            externalListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureDestroyed");

        CameraController camera = CameraController.defaultInstance;
        if (camera != null) {
            // The controller's reference is cleared before the base teardown, so it never points
            // at a texture that is being destroyed.
            camera.surfaceTexture = null;
        }
        released = true;

        super.onSurfaceTextureDestroyed(surface);
        // Because the OR starts from true, the result stays true whatever the external listener
        // returns, so TextureView is always told it may release the SurfaceTexture.
        boolean result = true;
        if (externalListener != null) {
            result |= externalListener.onSurfaceTextureDestroyed(surface);
        }
        return result;
    }

    /**
     * Unlike the availability and destruction callbacks, size changes and frame updates are not
     * passed to the base class, only to externalListener.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureSizeChanged");
        if (externalListener != null) {
            externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (externalListener != null) {
            externalListener.onSurfaceTextureUpdated(surface);
        }
    }

}
