/*
 * Drives the legacy android.hardware.Camera by running every open, close, preview, focus and torch
 * operation on one HandlerThread. Callers post message codes with postMessage. Until the worker's
 * looper is ready, those requests wait in a queue, and onLooperPrepared drains it under the same
 * lock. handleMessage maps each code to an internal event, and processMessage runs them as a state
 * machine: NOT_PREVIEWING goes to READY on open, READY goes to PREVIEWING on start, stop returns
 * to READY, and close returns to NOT_PREVIEWING. Events that the current state does not list are
 * ignored. Zoom and parameter getters run on the caller's thread and read the camera directly,
 * refreshing the cached parameters as they go.
 */
package app.camera.wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import app.frame.devices.ExcludedDeviceNames;
import com.eldazo.scanm.service.wrapper.camera.CameraInitProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class CameraWrapper2 extends CameraController implements Camera.AutoFocusCallback {
   
	/**
	 * Set when the torch setting changes; commitParameters does nothing unless it is set, and
	 * stopping the preview clears it.
	 */
	public boolean parametersDirty = false;
	public boolean torchOn = false;
	/**
	 * Set by the START_AUTOFOCUS event so the next onAutoFocus restores savedFocusMode and focuses
	 * once more.
	 */
	public boolean autoFocusPending = false;
	public boolean torchSupported;
	public boolean autoFocusAvailable = false;
	/**
	 * Once true, isTorchSupported trusts torchSupported instead of probing the cached parameters.
	 */
	public boolean parametersLoaded = false;
	public String savedFocusMode;
	public PixelFormat pixelFormat = null;
	public Camera.Parameters parameters;
	public Camera.Size previewSize;
	/**
	 * Static and shared by every wrapper; -1 means no display orientation has been applied since
	 * the last release.
	 */
	public static int lastOrientation = -1;

	public Camera camera = null;
	public boolean previewing = false;
	/**
	 * Constructing FrameCallback replaces its static size holder, which the SETUP_PREVIEW_CALLBACK
	 * event later fills.
	 */
	public final FrameCallback previewCallback = new FrameCallback();
	public final CameraThread cameraThread = new CameraThread(this);

	private static final Pattern VALUES_KEY_PATTERN = Pattern.compile(";[[\\w][-]]+-values=");

	/**
	 * Holds a message code and payload posted before the worker's handler existed, replayed in
	 * order by onLooperPrepared.
	 */
	public static class CameraCommand {
		public final int what;
		public final Object payload;

		public CameraCommand(int messageType, Object object) {
			this.what = messageType;
			this.payload = object;

		}
	}

	@Override
	public void setTorch(boolean on) {
	    cameraThread.postMessage(CameraThread.WHAT_SET_TORCH, on);
	}

	@Override
	public void stopPreview() {
		// Only acted on in the PREVIEWING state; in any other state the request is ignored.
		cameraThread.postMessage(CameraThread.WHAT_STOP_PREVIEW, null);
	}

	@Override
	public void autoFocus() {
	    // Handled only while PREVIEWING: it switches to "auto" focus for one pass, then
	    // onAutoFocus restores the previous mode.
	    cameraThread.postMessage(CameraThread.WHAT_START_AUTOFOCUS, null);
	}
	
	/**
	 * Returns true only when the parameters list "torch" among the flash modes and the model is
	 * not in the exclusion list. A null list or an exception yields false.
	 */
	public final boolean supportsTorchMode(Camera.Parameters parameters) {
        Log.v("CameraWrapper", "CT: internalIsTorchSupported");
        boolean supported;
        try {
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes == null) {
                return false;
            }
            supported = supportedFlashModes.contains("torch");
        } catch (Exception e) {
            return false;
        }
        if (!supported) {
            return false;
        }
	    if(ExcludedDeviceNames.names.contains(Build.MODEL)) {
	        return false;
	    }
        return true;
    }

    /**
     * Payload for WHAT_OPEN; handler receives message code 101 when no camera can be acquired, or
     * 102 when attaching this texture fails while it is still the current one.
     */
    public static final class OpenParams {
        public Activity activity;
        public SurfaceTexture texture;
        public int     width;
        public int     height;
        public ViewGroup container;
        public int     rotation;
        public Handler handler;
    }
    
	public final class RotationRequest {

	}
	
	@SuppressWarnings("deprecation")
    public void closeCamera(String msg) {
	    Semaphore semaphore = new Semaphore(0);
        // The handler does not exist until the worker looper is prepared
        try {
            cameraThread.handler.removeMessages(CameraThread.WHAT_START_PREVIEW);
            cameraThread.handler.removeMessages(CameraThread.WHAT_OPEN);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // If the handler does not exist yet, postMessage queues this, so the close still runs
        // after the looper starts.
        cameraThread.postMessage(CameraThread.WHAT_CLOSE, semaphore);
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("CameraWrapper", "Wait for close complete");

    }

	public CameraWrapper2() {
		// The handler is created later on the new thread in onLooperPrepared, so commands posted
		// right after construction go to pendingMessages.
		cameraThread.start();
	}
	
	public static final class CameraThread extends HandlerThread {
		/**
		 * Touched only from processMessage on the worker thread; starts at STATE_NOT_PREVIEWING.
		 */
		public int state;
		// Message codes posted to the worker thread
		public final static int WHAT_START_PREVIEW = 1;
		public final static int WHAT_STOP_PREVIEW = 2;
		public final static int WHAT_SAVE_STATE = 3;
		public final static int WHAT_OPEN = 4;
		public final static int WHAT_CLOSE = 7;
		public final static int WHAT_SETUP_PREVIEW_CALLBACK = 8;
		public final static int WHAT_TRIGGER_AUTOFOCUS = 9;
		public final static int WHAT_START_AUTOFOCUS = 10;
		public final static int WHAT_SET_TORCH = 11;
		// Events handled by the state machine
		private final static int MESSAGE_OPEN = 0;
		private final static int MESSAGE_START_PREVIEW = 1;
		private final static int MESSAGE_SAVE_STATE = 2;
		private final static int MESSAGE_SETUP_PREVIEW_CALLBACK = 3;
		private final static int MESSAGE_TRIGGER_AUTOFOCUS = 4;
		private final static int MESSAGE_START_AUTOFOCUS = 5;
		private final static int MESSAGE_SET_TORCH = 6;
		private final static int MESSAGE_STOP_PREVIEW = 7;
		private final static int MESSAGE_CLOSE = 8;
		private final static int STATE_NOT_PREVIEWING = 0;
		private final static int STATE_READY = 1;
		private final static int STATE_PREVIEWING = 2;
		public final CameraWrapper2 owner;
		/**
		 * Filled by postMessage while handler is null and emptied once in onLooperPrepared.
		 */
		public final ConcurrentLinkedQueue<CameraCommand> pendingMessages;
		public Handler handler;
		/**
		 * A single permit that makes checking handler in postMessage and creating it in
		 * onLooperPrepared mutually exclusive. Every command therefore either reaches the handler
		 * directly or sits in the queue before the drain.
		 */
		public final Semaphore handlerLock;

		public CameraThread(CameraWrapper2 cameraWrapper) {
			super("CameraWorkerThread");
			owner = cameraWrapper;
			state = STATE_NOT_PREVIEWING;
			handlerLock = new Semaphore(1);
			pendingMessages = new ConcurrentLinkedQueue<CameraCommand>();
		}

		/**
		 * Safe to call from any thread; the payload travels as Message.obj and reaches
		 * processMessage only for codes that carry an object.
		 */
		public final void postMessage(int messageType, Object object) {
			try {
				handlerLock.acquire();
				if (handler != null) {
					handler.obtainMessage(messageType, object).sendToTarget();
				} else {
					pendingMessages.add(new CameraCommand(messageType, object));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				handlerLock.release();
			}
		}

		/**
		 * Runs one event against the current state. An event the state does not list changes
		 * nothing, apart from the final close handling below.
		 */
		public static void processMessage(CameraThread cameraThread, int messageType, Object object) {
			
			// Set when a close request was handled while the camera was open
			boolean processed = false;
			CameraWrapper2 owner = cameraThread.owner;

			switch (cameraThread.state) {
			case STATE_PREVIEWING: {
				switch (messageType) {
				// Only the presence of a payload matters, and updateDisplayRotation reads none of
				// its arguments.
				case MESSAGE_SAVE_STATE:
					if (object != null)
						owner.updateDisplayRotation(null, 0, 0, 0);
					break;

				case MESSAGE_SETUP_PREVIEW_CALLBACK:
					if (owner.camera != null && owner.previewing) {
						// FrameCallback reads this size on every frame, so it must be set before
						// the callback is registered below.
						FrameCallback.sizeHolder.size = owner.previewSize;
						Log.v("PreviewCallback", "Preview size: " + owner.previewSize.width + "x" + owner.previewSize.height);
						// Bytes per frame = width × height × bits per pixel / 8; for example
						// 640×480 at 12 bits gives 460800.
						int bufferSize = owner.previewSize.width * owner.previewSize.height * owner.pixelFormat.bitsPerPixel / 8;
						int buffersAdded = 0;
						// Tries three buffers; an allocation that runs out of memory is skipped
						// after a GC hint, so fewer may be added.
						for (int count = 0; count < 3; count++) {
							byte[] buffer;
							try {
								buffer = new byte[bufferSize];
							} catch (OutOfMemoryError e) {
								System.gc();
								buffer = null;
							}
							if (buffer != null) {
								owner.camera.addCallbackBuffer(buffer);
								buffersAdded++;
							}
						}
						// With no buffers added, the unbuffered callback is registered, and the
						// camera supplies a fresh array per frame.
						if (buffersAdded != 0) {
							owner.camera.setPreviewCallbackWithBuffer(owner.previewCallback);
						} else {
							owner.camera.setPreviewCallback(owner.previewCallback);
						}
					}
					break;

				case MESSAGE_TRIGGER_AUTOFOCUS:
					try {
						// Restarts focusing without changing the focus mode; errors are logged and
						// the state is unchanged.
						if (owner.autoFocusAvailable && owner.camera != null) {
							owner.camera.cancelAutoFocus();
							owner.camera.autoFocus(owner);
						}
					} catch (Exception e) {
						Log.e("CameraWrapper", "CameraWrapper.TriggerAutoFocus", e);
					}
					break;

				case MESSAGE_START_AUTOFOCUS:
					try {
						if (owner.autoFocusAvailable && owner.camera != null) {
							owner.camera.cancelAutoFocus();
							owner.autoFocusPending = true;
							// Records the current mode so onAutoFocus can put it back, and
							// refreshes the cached parameters at the same time.
							owner.savedFocusMode = (owner.parameters = owner.camera.getParameters()).getFocusMode();
							owner.setFocusMode("auto");
							owner.camera.autoFocus(owner);
						}
					} catch (Exception e) {
						Log.e("CameraWrapper", "CameraWrapper.TriggerAutoFocus", e);
					}
					break;

				case MESSAGE_SET_TORCH:
					if (object != null) {
						owner.torchOn = (Boolean) object;
						owner.parametersDirty = true;
						owner.commitParameters();
					}
					break;

				// The torch and any pending parameter change are discarded, so a later preview
				// starts with the torch off.
				case MESSAGE_STOP_PREVIEW:
					if (owner.camera != null && owner.previewing) {
						try {
							owner.camera.cancelAutoFocus();
						} catch (Exception e) {
							Log.v("CameraWrapper", "Caught exception while stopping auto-focus. Ignoring it and moving on.");
						}
						owner.camera.stopPreview();
						owner.camera.setPreviewCallback(null);
						owner.previewing = false;
						owner.torchOn = false;
						owner.parametersDirty = false;
					}
					// The state moves to READY even when nothing was previewing.
					cameraThread.state = STATE_READY;
					break;

				}

				break;
			}

			case STATE_READY: {
				switch (messageType) {
				// The state becomes PREVIEWING even if startPreview threw, so a later stop request
				// is still accepted.
				case MESSAGE_START_PREVIEW:
					if (owner.camera != null && !owner.previewing) {
						try {
							owner.camera.startPreview();
							owner.previewing = true;
							// Applies a torch change requested before preview started.
							if (owner.parametersDirty) {
								owner.commitParameters();
							}
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
					cameraThread.state = STATE_PREVIEWING;
					break;

				case MESSAGE_SAVE_STATE:
					if (object != null)
						owner.updateDisplayRotation(null, 0, 0, 0);
					break;

				case MESSAGE_SET_TORCH:
					if (object != null) {
						owner.torchOn = (Boolean) object;
						owner.parametersDirty = true;
						owner.commitParameters();
					}
					break;

				// A null payload is ignored here and again by the final close check, so nothing is
				// released.
				case MESSAGE_CLOSE: {
					if (object == null)
						break;
					Semaphore semaphore = (Semaphore) object;
					if (owner.camera != null) {
						try {
							owner.camera.cancelAutoFocus();
						} catch (Exception e) {
							e.printStackTrace();
						}
						owner.camera.release();
						owner.camera = null;
						// Resetting this forces the next open to apply the display orientation
						// again.
						lastOrientation = -1;
						owner.parameters = null;
						semaphore.release();
					} else {
						Log.v("CameraWrapper", "Camera is already closed");
					}
					cameraThread.state = STATE_NOT_PREVIEWING;
					processed = true;
					break;
				}

				}

				break;
			}

			case STATE_NOT_PREVIEWING: {
				switch (messageType) {
				// The state changes to READY only at the end of this labeled block. Each "break
				// open" skips it, so a failed acquire or texture attach leaves the state at
				// NOT_PREVIEWING.
				case MESSAGE_OPEN: {
					if (object == null)
						break;
					OpenParams openParams = (OpenParams) object;
					Handler handler = openParams.handler;
					open: {
						// A second open on an already open camera only logs, then still moves to
						// READY.
						if (owner.camera != null) {
							Log.e("CameraWrapper", "Attempting to open camera that is already open.");
						} else {
							try {
								if (CameraInitProvider.instance.context.getPackageManager()
										.hasSystemFeature("android.hardware.camera.any")) {
									// Up to three attempts on camera 0, sleeping one second after
									// each failure, so a camera that never opens blocks the worker
									// for about three seconds.
									for (int attempt = 0; attempt < 3; attempt++) {
										try {
											owner.camera = Camera.open(0);
										} catch (Exception e) {
										}
										if (owner.camera != null)
											break;
										try {
											Thread.sleep(1000L);
										} catch (InterruptedException e) {
										}
									}
									if (owner.camera == null) {
										throw new RuntimeException();
									}
								} else {
									throw new RuntimeException();
								}
							} catch (RuntimeException e) {
								// The state stays NOT_PREVIEWING and the caller's handler is told
								// via message 101.
								Log.e("CameraWrapper", "Couldn't acquire camera");
								owner.torchSupported = false;
								handler.obtainMessage(101).sendToTarget();
								break open;
							}

							// errorListener must be non-null here; this call sits outside the try,
							// so a missing listener ends the event with an exception.
							Camera.Parameters cameraParameters = owner.errorListener.adjustParameters(0, owner.camera.getParameters());
							if (owner.isFocusModeSupported("continuous-picture")) {
								cameraParameters.setFocusMode("continuous-picture");
							}
							// Computed from the adjusted preview format and used later to size the
							// preview callback buffers.
							owner.pixelFormat = new PixelFormat();
							PixelFormat.getPixelFormatInfo(cameraParameters.getPreviewFormat(), owner.pixelFormat);
							// The parameters are applied first without the denoise key, so a
							// camera that rejects that key keeps the other settings.
							owner.camera.setParameters(cameraParameters);
							try {
								cameraParameters.set("denoise", "denoise-off");
								owner.camera.setParameters(cameraParameters);
							} catch (Throwable e) {
								Log.e("CameraWrapper",
										"Exception while setting denoise parameter, ignoring the exception & continuing",
										e);
							}
							owner.updateDisplayRotation(openParams.activity, openParams.width, openParams.height, openParams.rotation);
							try {
								// The preview is stopped before the texture is attached.
								owner.camera.stopPreview();
								owner.camera.setPreviewTexture(openParams.texture);
							} catch (IOException e) {
								// The error is reported only if this texture is still the current
								// one. A stale texture just aborts the open. Either way the camera
								// is released, so the next open reapplies the display orientation,
								// and the state stays NOT_PREVIEWING.
								owner.camera.release();
								owner.camera = null;
								lastOrientation = -1;
								if (owner.surfaceTexture == openParams.texture) {
									handler.obtainMessage(102).sendToTarget();
									CameraWrapper listener = owner.errorListener;
									if (listener != null) {
										listener.onError(CameraWrapper.ErrorCode.Error_IO_Exception);
									}
									e.printStackTrace();
									break open;
								}
								Log.v("CameraWrapper", "********* texture doesn't match");
								break open;
							}
							// Re-read after setParameters so the stored size, format and
							// capabilities reflect what the camera accepted.
							Camera.Parameters loadedParameters = owner.getCameraParameters();
							CameraController.previewFormat = loadedParameters.getPreviewFormat();
							owner.previewSize = loadedParameters.getPreviewSize();
							owner.autoFocusAvailable = owner.isFocusModeSupported("auto");
							owner.torchSupported = owner.supportsTorchMode(loadedParameters);
							owner.parametersLoaded = true;
							owner.parameters = loadedParameters;
							// The listeners run on the worker thread after the parameters are
							// cached, so they can query them; exceptions are swallowed.
							for (FrameTask task : owner.previewListeners) {
								try {
									task.execute();
								} catch (Exception e) {
								}
							}
						}
						cameraThread.state = STATE_READY;
					}
					break;
				}

				case MESSAGE_SET_TORCH:
					if (object != null) {
						owner.torchOn = (Boolean) object;
						owner.parametersDirty = true;
						owner.commitParameters();
					}
					break;
				}

				break;
			}

			}

			// A close that READY did not handle still releases the caller waiting in closeCamera.
			if (!processed && messageType == MESSAGE_CLOSE) {
				Semaphore semaphore = (Semaphore) object;
				if (semaphore != null) {
					semaphore.release();
				}
			}

		}

		@SuppressLint("HandlerLeak")
        @Override
		public void onLooperPrepared() {
			
			super.onLooperPrepared();
			
			try {
				handlerLock.acquire();

				handler = new Handler(getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case WHAT_START_PREVIEW:
							processMessage(CameraThread.this, MESSAGE_START_PREVIEW, null);
							break;

						case WHAT_STOP_PREVIEW:
							processMessage(CameraThread.this, MESSAGE_STOP_PREVIEW, null);
							break;

						case WHAT_SAVE_STATE:
							processMessage(CameraThread.this, MESSAGE_SAVE_STATE, msg.obj);
							break;

						case WHAT_OPEN:
							processMessage(CameraThread.this, MESSAGE_OPEN, msg.obj);
							break;

						case WHAT_CLOSE:
							processMessage(CameraThread.this, MESSAGE_CLOSE, msg.obj);
							break;

						case WHAT_SETUP_PREVIEW_CALLBACK:
							processMessage(CameraThread.this, MESSAGE_SETUP_PREVIEW_CALLBACK, null);
							break;

						case WHAT_TRIGGER_AUTOFOCUS:
							processMessage(CameraThread.this, MESSAGE_TRIGGER_AUTOFOCUS, null);
							break;

						case WHAT_START_AUTOFOCUS:
							processMessage(CameraThread.this, MESSAGE_START_AUTOFOCUS, null);
							break;

						case WHAT_SET_TORCH:
							processMessage(CameraThread.this, MESSAGE_SET_TORCH, msg.obj);
							break;

						default:
							super.dispatchMessage(msg);
							break;
						}

					}
				};

				while (true) {
					CameraCommand message = pendingMessages.poll();
					if (message == null)
						break;
					handler.obtainMessage(message.what, message.payload).sendToTarget();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				handlerLock.release();
			}
		}
	}

	@Override
	public boolean isSmoothZoomSupported() {
	    // Always false, so callers never take the smooth-zoom path even when setZoom could.
	    return false;
	}
	

	@Override
	public int getMaxZoom() {
		// Reads live parameters on the caller's thread, replacing the cached parameters; it
		// returns 0 when no camera is open.
		Camera.Parameters params = getCameraParameters();
        if(params != null) {
            Log.e("CameraWrapper", "Getting CAMERA MAX ZOOM LEVEL " + params.getMaxZoom());
            return params.getMaxZoom();
        }  
        return 0; 
    }

	@Override
	public int getOrientation() {
		// Returns -1 until an orientation has been applied after the last release.
		return lastOrientation;
	}

	@Override
	public Point getPreviewSize() {

		// Uses the cached parameters without touching the camera; null before open or after close.
		if (parameters == null)
			return null;

		return new Point(parameters.getPreviewSize().width,
				parameters.getPreviewSize().height);
	}

	@Override
	public int getZoom() {
		Camera.Parameters params = getCameraParameters();
        if(params != null) {
            Log.e("CameraWrapper", "Getting CAMERA ZOOM LEVEL " + params.getZoom());
            return params.getZoom();
        }  
        return 0; 
    }

	@Override
	public List<Integer> getZoomRatios() {
		final Camera.Parameters cameraParameters = getCameraParameters();
        if(cameraParameters != null) {
            Log.e("CameraWrapper", "Getting CAMERA ZOOM RATIOS " + cameraParameters.getZoomRatios().size());
            return cameraParameters.getZoomRatios();
        }        
        return null;
	}

	@Override
	public boolean isTorchSupported() {
	    // Before an open finishes loading parameters, support is probed from whatever parameters
	    // are cached.
	    boolean torch =  torchSupported;
        if (!parametersLoaded && parameters != null)
            torch = supportsTorchMode(parameters);
        return torch;
	}

	@Override
	public boolean isZoomSupported() {
		final Camera.Parameters cameraParameters = getCameraParameters();
        if(cameraParameters != null) {
            Log.e("CameraWrapper", "Getting CAMERA ZOOM SUPPORTED " + cameraParameters.isZoomSupported());
            return cameraParameters.isZoomSupported();
        }        
        return false;
        
        
	}

    @Override
	public void setZoom(int value) {
		// Runs on the caller's thread, not the worker. The smooth path leaves the cached
		// parameters as read, while the direct path cancels autofocus before applying the new
		// zoom.
		final Camera.Parameters cameraParameters = getCameraParameters();
        if(cameraParameters != null) {
            if (cameraParameters.isSmoothZoomSupported()) {
                camera.startSmoothZoom(value);
            } else {
                cameraParameters.setZoom(value);
                camera.cancelAutoFocus();
                camera.setParameters(cameraParameters);
                parameters = cameraParameters;
            }
        }
	}


	/**
	 * The arguments are not read; the result depends only on camera 0's sensor orientation.
	 */
	public final void updateDisplayRotation(Activity activity, int width, int height, int orientation) {
	    if(camera == null) return;
        Log.v("CameraWrapper", "CT: internalSetRotationToMatchScreen");
        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        // With degrees fixed at 0 this is just the sensor orientation normalised to 0–359; a
        // sensor at 90 gives 90.
        degrees = (info.orientation - degrees + 360) % 360;
        // The camera's display orientation is set only when the computed degrees differ from the
        // last applied value or none has been applied yet.
        if (lastOrientation == -1 || degrees != lastOrientation) {
            camera.setDisplayOrientation(degrees);
            lastOrientation = degrees;
        }
    }

	@Override
	public void onAutoFocus(boolean success, Camera camera) {

		try {
            if (this.camera != null) {
                Log.v("CameraWrapper", "onAutoFocus, result: " + success);
                this.camera.cancelAutoFocus();

                if (autoFocusPending) {
                    autoFocusPending = false;
                    setFocusMode(savedFocusMode);
                    this.camera.autoFocus(this);
                }
            }
        } catch (Exception e) {
            Log.e("CameraWrapper", "CameraWrapper.onAutoFocus", e);
        }
	}
	/**
	 * Unsupported modes and a closed camera are silently ignored; exceptions are logged, not
	 * thrown.
	 */
	public final void setFocusMode(String focusMode) {
		try {
			if (isFocusModeSupported(focusMode)) {
				if (camera != null) {
					final Camera.Parameters cameraParameters = getCameraParameters();
					if (cameraParameters != null) {
						cameraParameters.setFocusMode(focusMode);
						camera.setParameters(cameraParameters);
						parameters = cameraParameters;
					}
				}
			}
		} catch (Exception e) {
			Log.e("CameraWrapper", "CameraWrapper.SetFocusMode", e);
		}
	}

	/**
	 * Writes the torch state as the flash mode; parametersDirty stays set if no camera is open or
	 * setParameters throws, so a later commit retries.
	 */
	public final void commitParameters() {
        Log.v("CameraWrapper", "CT: commitCameraParameters");
        if (!parametersDirty) return;

        try {

            if (camera != null) {
                final Camera.Parameters cameraParameters = getCameraParameters();
                if (cameraParameters != null) {                   
                    if (torchOn) {
                        Log.v("CameraWrapper", "Setting flash mode to FLASH_MODE_TORCH");
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        Log.v("CameraWrapper", "Setting flash mode to FLASH_MODE_OFF");
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }   
                    
                    camera.cancelAutoFocus();
                    camera.setParameters(cameraParameters);
                    parametersDirty = false;
                    parameters = cameraParameters;
                }
            }
        } catch(RuntimeException e) {
            Log.e("CameraWrapper", "Failed to set camera parameters");
            e.printStackTrace();
        }
    }

	/**
	 * Returns false when no camera is open, when the supported list is null or empty, or when
	 * reading it fails.
	 */
	public final boolean isFocusModeSupported(String focusMode) {
		try {
			if (camera != null) {
				final Camera.Parameters cameraParameters = getCameraParameters();
				if (cameraParameters != null) {
					List<String> focusModes = cameraParameters.getSupportedFocusModes();
					if (focusModes != null && focusModes.size() > 0) {
						return focusModes.contains(focusMode);
					}
				}
			}
		} catch (Exception e) {
			Log.e("CameraWrapper", "CameraWrapper.isFocusModeSupported", e);
		}
		return false;
	}

	/**
	 * Each successful call replaces the cached parameters field; on failure the field is left as
	 * it was and null is returned.
	 */
	public final Camera.Parameters getCameraParameters() {
		try {
			if (camera != null) {
				parameters = camera.getParameters();
				return parameters;
			}

		} catch (Exception e) {

		}

		return null;
	}

}
