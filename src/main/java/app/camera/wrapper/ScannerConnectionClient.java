/*
 * Once the media scanner connects, probes the cameras and then opens the selected one. It points
 * cameraInfo at the preview surface, initialises camera data, records for each camera whether its
 * hardware level is unsupported, and reports a failure through the default controller. It then
 * formats the preview sizes, starts the wrapper's background thread if needed, and posts a
 * CameraOpener with the selected index as id. When no camera is selected it reports
 * Error_Camera_Not_Have_Full_Support instead. Nothing happens when cameraInfo is null.
 */
package app.camera.wrapper;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import app.camera.wrapper.CameraWrapper.ErrorCode;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ScannerConnectionClient
            implements MediaScannerConnection.MediaScannerConnectionClient {

        public final Camera2Wrapper camera;

        public ScannerConnectionClient(Camera2Wrapper camera) {
            this.camera = camera;
        }

        @Override
        public void onMediaScannerConnected() {
            Camera2Wrapper wrapper = this.camera;
            Objects.requireNonNull(wrapper);

            Camera2Wrapper.CameraInfo cameraInfo = Camera2Wrapper.cameraInfo;
            if (cameraInfo != null) {
                cameraInfo.probeSurface = Camera2Wrapper.previewSurface;

                if (cameraInfo.initCameras()) {
                    ErrorCode result;
                    try {
                        int[] cameraIds = cameraInfo.cameraIds;
                        // Both arrays start all false and have one slot per camera id;
                        // CameraOpener reads edgeAvailable at the selected index.
                        cameraInfo.flashAvailable = new boolean[cameraIds.length];
                        cameraInfo.edgeAvailable = new boolean[cameraIds.length];

                        for (int id : cameraIds) {

                            // Each id also indexes characteristics, so ids must lie within that
                            // array.
                            cameraInfo.loadCameraDetails(id,
                                    cameraInfo.characteristics
                                            [id].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));

                            // LEGACY is passed as the default level for this query.
                            boolean unsupported = cameraInfo.isUnsupportedLevel(
                                    cameraInfo.getIntCharacteristic(
                                            id,
                                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                                            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                                    ));

                            // The flag goes to the position holding this id: with cameraIds {0,
                            // 2}, id 2 sets unsupported[1].
                            for (int i = 0; i < cameraInfo.cameraIds.length; i++) {
                                if (cameraInfo.cameraIds[i] == id) {
                                    cameraInfo.unsupported[i] = unsupported;
                                }
                            }
                        }
                        result = ErrorCode.None;
                    } catch (Exception e) {
                        result = ErrorCode.Error_Camera_Access_Exception;
                    }

                    // A report is made only when classification failed.
                    if (result != ErrorCode.None) {
                        ((Camera2Wrapper) CameraController.defaultInstance)
                                .onCameraError(null, result);
                    }
                }

                // Both casts rely on CameraPreview's constructor having made the controller and
                // set itself as errorListener.
                CameraWrapper errorHandler = ((Camera2Wrapper) CameraController.defaultInstance).errorListener;

                CameraPreview previewer = (CameraPreview) errorHandler;

                List<Size> sizes = Camera2Wrapper.cameraInfo.outputSizes[0];

                String supportedPreviewSizes = null;

                if (sizes != null) {
                    // With defaultPreviewSize 640x480 and sizes 640x480, 320x240, the result is
                    // preview-size=640x480;preview-size-values=640x480,320x240 once the trailing
                    // comma is removed.
                    StringBuilder sb = new StringBuilder();
                    sb.append(
                            String.format(
                                    Locale.US, "preview-size=%dx%d;",
                                    CameraController.defaultPreviewSize.x, CameraController.defaultPreviewSize.y)
                    );
                    sb.append("preview-size-values=");

                    for (Size size : sizes) {
                        sb.append(String.format(Locale.US, "%dx%d,", size.getWidth(), size.getHeight()));
                    }

                    String tmp = sb.toString();
                    supportedPreviewSizes = tmp.substring(0, tmp.length() - 1);
                }

                Objects.requireNonNull(previewer);
                Camera2Wrapper.isoLimitPercent = Camera2Wrapper.isoLimitPercent;

                // The selected index doubles as the camera id string, so index 0 opens camera "0";
                // -1 means no camera is selected.
                int cameraIndex = Camera2Wrapper.cameraInfo.selectedCameraId;
                String cameraId = cameraIndex != -1 ? Integer.toString(cameraIndex) : null;

                if (cameraId != null) {
                    List surfaces = Arrays.asList(wrapper.outputSurface,
                            Camera2Wrapper.previewSurface);

                    // The handler thread is created once and reused, so camera callbacks and the
                    // opener share one looper.
                    if (wrapper.backgroundThread == null) {
                        wrapper.backgroundThread = new HandlerThread("com.eldazo.scanm.service.wrapper.camera.Camera2Wrapper");
                        wrapper.backgroundThread.start();
                        wrapper.backgroundHandler = new Handler(wrapper.backgroundThread.getLooper());
                    }
                    wrapper.backgroundHandler.post(
                            new CameraOpener(wrapper, surfaces, cameraId));
                } else {
                    wrapper.onCameraError(null, ErrorCode
                            .Error_Camera_Not_Have_Full_Support);
                }
            }
        }

        /**
         * Scan results are ignored.
         */
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }
