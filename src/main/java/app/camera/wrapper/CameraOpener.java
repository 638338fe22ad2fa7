/*
 * Opens one camera on the wrapper's background handler and starts its preview. run() refuses a
 * second open, looks up the camera service and calls openCamera. onOpened stores the device and
 * creates a capture session over the given surfaces. onConfigured stores the session, runs every
 * preview listener, then builds a preview request for the output and preview surfaces and repeats
 * it. Device and session failures are posted to the background handler, reported through
 * onCameraError and followed by closing the device; onClosed then clears the wrapper's device and
 * session fields.
 */
package app.camera.wrapper;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;

import app.camera.wrapper.CameraWrapper.ErrorCode;

import com.eldazo.scanm.service.wrapper.camera.CameraInitProvider;

import java.util.List;

public class CameraOpener implements Runnable {
        public final Camera2Wrapper wrapper;
        /**
         * Surfaces handed unchanged to createCaptureSession; the preview request later targets
         * outputSurface and previewSurface, so both must be in this list, as they are when
         * ScannerConnectionClient builds it.
         */
        public final List surfaces;
        /**
         * Camera2 id passed to openCamera; ScannerConnectionClient builds it from the selected
         * camera index, so index 0 gives "0".
         */
        public final String cameraId;

        public CameraOpener(Camera2Wrapper camera, List surfaces, String cameraId) {
            this.wrapper = camera;
            this.surfaces = surfaces;
            this.cameraId = cameraId;
        }

        @Override
        public void run() {
            // A non-null device means an earlier open reached onOpened and onClosed has not yet
            // cleared it, so a second open is refused.
            if (this.wrapper.cameraDevice != null) {
                this.wrapper.onCameraError(null, ErrorCode.Error_Camera_Already_Open);
                return;
            }
            // CameraInitProvider.instance must already hold a context, or this line throws.
            CameraManager cameraManager = (CameraManager) CameraInitProvider.instance.context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                wrapper.onCameraError(null, ErrorCode.Error_Camera_Not_Available);
                return;
            }
            // Defined before the device callback because onOpened passes it to
            // createCaptureSession.
            final CameraCaptureSession.StateCallback cameraSessionCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    wrapper.captureSession = session;
                    // Exceptions from a listener are swallowed, so one failing listener neither
                    // stops the rest nor prevents the preview request below.
                    for (FrameTask each : wrapper.previewListeners) {
                        try {
                            each.execute();
                        } catch (Exception e) {
                        }
                    }
                    // The null test and the calls below use these local copies, so they work on
                    // the same objects even if onClosed resets the fields.
                    CameraDevice cameraCopy = wrapper.cameraDevice;
                    CameraCaptureSession sessionCopy = wrapper.captureSession;
                    if (cameraCopy == null || sessionCopy == null) {
                        return;
                    }
                    try {
                        wrapper.requestBuilder = cameraCopy.createCaptureRequest(
                                CameraDevice.TEMPLATE_PREVIEW);
                        // Both targets are surfaces the session was configured with; a target
                        // outside the session's surfaces would make the request fail.
                        wrapper.requestBuilder.addTarget(wrapper.outputSurface);
                        wrapper.requestBuilder.addTarget(Camera2Wrapper.previewSurface);

                        wrapper.requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                                CaptureRequest.NOISE_REDUCTION_MODE_OFF);

                        // edge mode is turned off only where the selected camera supports it
                        Camera2Wrapper.CameraInfo cameraInfo = Camera2Wrapper.cameraInfo;
                        int index = cameraInfo.selectedCameraId;
                        boolean[] edgeModes;
                        boolean edgeModeSupported;
                        // Out-of-range or missing data counts as unsupported: with
                        // selectedCameraId 1 and edgeAvailable {true, false} the result is false,
                        // and with index -1 or a null array it is also false.
                        if (index != -1 && (edgeModes = cameraInfo.edgeAvailable) != null
                                && index >= 0 && index < edgeModes.length) {
                            edgeModeSupported = edgeModes[index];
                        } else {
                            edgeModeSupported = false;
                        }

                        if (edgeModeSupported)
                            wrapper.requestBuilder.set(CaptureRequest.EDGE_MODE,
                                    CaptureRequest.EDGE_MODE_OFF);

                        wrapper.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON);
                        wrapper.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                        // The request repeats until stopped or the session closes; results go to
                        // captureCallback on the background handler.
                        sessionCopy.setRepeatingRequest(wrapper.requestBuilder.build(),
                                wrapper.captureCallback, wrapper.backgroundHandler);

                    } catch (CameraAccessException | IllegalStateException e) {
                        // Reports the failure, then closes the camera through the wrapper.
                        wrapper.onCameraError(e, ErrorCode.Error_Camera_Access_Exception);
                        wrapper.closeCamera(null);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Reporting and closing run on the background handler; when it is null,
                    // neither happens.
                    if (wrapper.backgroundHandler != null)
                        wrapper.backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wrapper
                                        .onCameraError(null, ErrorCode.Error_Camera_Capture_Session_Configuration_Failed);
                                // Closing leads to onClosed, which clears the device and session
                                // fields.
                                CameraDevice copy = wrapper.cameraDevice;
                                if (copy != null) {
                                    copy.close();
                                }
                            }
                        });
                }
            };
            CameraDevice.StateCallback callback = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Stored before the session is created so onConfigured can build its request
                    // from this device.
                    wrapper.cameraDevice = camera;
                    if (wrapper.surfaceTexture != null) {
                        // The texture buffer size is set before session creation so the preview
                        // stream uses defaultPreviewSize.
                        wrapper.surfaceTexture.setDefaultBufferSize(CameraController.defaultPreviewSize.x,
                                CameraController.defaultPreviewSize.y);
                    }
                    try {
                        camera.createCaptureSession(surfaces,
                                cameraSessionCallback,
                                wrapper.backgroundHandler);
                    } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                        // Session-creation failures follow the same post, report and close path as
                        // the other device callbacks.
                        if (wrapper.backgroundHandler != null)
                        wrapper.backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wrapper
                                        .onCameraError(e, CameraWrapper.ErrorCode.Error_Camera_Access_Exception);
                                CameraDevice copy = wrapper.cameraDevice;
                                if (copy != null) {
                                    copy.close();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnected device is reported and then closed, which lets onClosed reset
                    // the wrapper's state.
                    if (wrapper.backgroundHandler != null)
                        wrapper.backgroundHandler
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        wrapper
                                                .onCameraError(null, CameraWrapper.ErrorCode.Error_Camera_Disconnected);

                                        CameraDevice copy = wrapper.cameraDevice;
                                        if (copy != null) {
                                            copy.close();
                                        }
                                    }
                                });
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    if (wrapper.backgroundHandler != null)
                        wrapper.backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Every device error code maps to Error_IO_Exception; the int
                                // error value is not passed on.
                                wrapper.onCameraError(null, CameraWrapper.ErrorCode.Error_IO_Exception);
                                CameraDevice copy = wrapper.cameraDevice;
                                if (copy != null) {
                                    copy.close();
                                }
                            }
                        });
                }
                @Override
                public void onClosed(CameraDevice camera) {
                    // Clearing the device lets a later run pass the already-open check at the top.
                    wrapper.cameraDevice = null;
                    wrapper.captureSession = null;
                }
            };
            // openCamera returns at once; only failures thrown synchronously are caught here,
            // while later ones arrive through the callback.
            try {
                // Access and permission failures while opening are reported.
                cameraManager.openCamera(cameraId, callback, wrapper.backgroundHandler);
            } catch (CameraAccessException | SecurityException e) {
                wrapper.onCameraError(e, ErrorCode.Error_Camera_Access_Exception);
            }
        }
    }
