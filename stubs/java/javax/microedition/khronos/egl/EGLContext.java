/*
 * Stand-in for the device's EGL (its renderer) in the JVM that hosts the app here. Robolectric
 * loads javax.* classes outside its Android sandbox, so the platform's EGL, whose work is native,
 * cannot run; this class comes first on the test class path and hands out an EGL10 that renders
 * nothing: each call succeeds and answers a plain display, surface or context.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	/**
	 * Unlike Android's native EGL, this proxy answers true, EGL_SUCCESS, empty display, surface or
	 * context objects, and otherwise null.
	 */
	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return true;
				} else if (type == int.class) {
					return EGL10.EGL_SUCCESS;
				} else if (type == EGLDisplay.class) {
					return new EGLDisplay() {};
				} else if (type == EGLSurface.class) {
					return new EGLSurface() {};
				} else if (type == EGLContext.class) {
					return new EGLContext() {
						@Override
						public GL getGL() {
							return null;
						}
					};
				}
				return null;
			});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
