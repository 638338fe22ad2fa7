package app.camera.wrapper;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import java.util.Objects;

/**
 * Hands frames from the reader to the frame reader's owner handler, with at most maxImages - 1
 * frames in flight. For example, with maxImages 3, a frame is taken only while the count (inFlight) is 0
 * or 1.
 */
public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        public final Camera2Wrapper camera;

        public ImageAvailableListener(Camera2Wrapper camera) {
            this.camera = camera;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            final Camera2Wrapper.ReaderConfig counter = camera.readerConfig;
            if (counter != null) {
                if (counter.inFlight < counter.maxImages - 1) {
                    try {
                        // acquireLatestImage drops older queued frames. Null means no frame is
                        // ready.
                        Image image = reader.acquireLatestImage();
                        if (image == null) {
                            return;
                        }
                        if (image.getHeight() > 0 && image.getWidth() > 0) {
                            // readerConfig is read again because it may have been cleared since the
                            // first read.
                            if (camera.readerConfig == null) {
                                return;
                            }
                            // frames are kept unless an ISO limit is active and the last sensitivity reaches it
                            boolean keepFrame = false;
                            // When cameraInfo is null, keepFrame stays false and the frame is
                            // dropped.
                            Camera2Wrapper.CameraInfo cameraInfo = Camera2Wrapper.cameraInfo;
                            if (cameraInfo != null) {
                                int sensitivity = camera.lastSensitivity;
                                // An isoLimitPercent of 0 or less disables the ISO limit.
                                if (Camera2Wrapper.isoLimitPercent > 0) {
                                    Integer[] limits = cameraInfo.sensitivityLimits;
                                    if (limits != null) {
                                        int index = cameraInfo.selectedCameraId;
                                        if (index == -1) {
                                            Log.i("com.eldazo.scanm.service.wrapper.camera.Camera2Wrapper",
                                                    "shouldProcess called while camera not chosen.");
                                            keepFrame = true;
                                        } else if (sensitivity < limits[index].intValue()) {
                                            keepFrame = true;
                                        }
                                    }
                                } else {
                                    keepFrame = true;
                                }
                            }

                            if (keepFrame) {
                                Camera2TextureView.FrameOwner frameOwner = (Camera2TextureView.FrameOwner) camera.readerConfig;
                                Objects.requireNonNull(frameOwner);
                                // The count is raised before posting. The return below leaves the
                                // image open, because it is handed to FrameSaveTask rather than
                                // closed here.
                                frameOwner.inFlight++;

                                frameOwner.owner.handler.post(new FrameSaveTask(frameOwner, image, image.getWidth(), image.getHeight()));
                                return;
                            }
                            Log.v("com.eldazo.scanm.service.wrapper.camera.Camera2Wrapper",
                                    "CAM: Frame being dropped due to iso");
                        }
                        // Frames dropped for size or ISO are closed to free the reader's buffer.
                        image.close();
                    } catch (IllegalStateException ignored) {
                    }

                } else {
                    Log.v("com.eldazo.scanm.service.wrapper.camera.Camera2Wrapper",
                            "IMG: ****** More than 2 image buffers in progress - skipping frame");
                }
            }
        }
    }
