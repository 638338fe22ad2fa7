/*
 * Stand-in for the device's GL context object, which EGL10's constants create when the host JVM
 * loads them outside Robolectric's sandbox (see javax.microedition.khronos.egl.EGLContext here).
 * The platform's class binds native GL at load; this one does nothing.
 */
package com.google.android.gles_jni;

/**
 * Empty, unlike Android's GLImpl, which implements the GL10 and GL11 interfaces with native calls.
 */
public class GLImpl {
}
