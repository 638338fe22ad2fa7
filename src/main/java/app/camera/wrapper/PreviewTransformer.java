/*
 * Fits the camera preview to the view by building a four-point Matrix for the current display
 * rotation and applying it with setTransform. The preview is scaled to cover the view on both
 * axes, optionally corrected toward a 16:9 or 4:3 aspect, and the overflow is split into equal
 * crops on each side. If the controller has no preview size yet, a configure message is queued so
 * MessageHandler runs this again.
 */
package app.camera.wrapper;

import android.graphics.Matrix;
import android.graphics.Point;

public class PreviewTransformer implements Runnable {

    public final CameraSurfaceView2 cameraView;

    public PreviewTransformer(CameraSurfaceView2 cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void run() {
        Point previewSize = CameraController.defaultInstance.getPreviewSize();
        if (previewSize != null) {
            int previewWidth = previewSize.x;
            int previewHeight = previewSize.y;

            // Scale and crop the preview so it fills the view for the current display rotation
            Matrix matrix = new Matrix();
            // Display rotation constants 0 to 3 become 0, 90, 180 or 270 degrees.
            int degrees = cameraView.getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
            int width = cameraView.getWidth();
            int height = cameraView.getHeight();
            int viewLong = Math.max(width, height);
            int viewShort = Math.min(width, height);
            int previewLong = Math.max(previewWidth, previewHeight);
            int previewShort = Math.min(previewWidth, previewHeight);
            float longSide = viewLong;
            // Long side is matched to long side and short to short, so the scales do not depend on
            // whether the view is portrait or landscape.
            float longScale = longSide / previewLong;
            float shortSide = viewShort;
            float shortScale = shortSide / previewShort;
            float aspectCorrection;
            if (CameraController.correctsAspectRatio()) {
                float aspect = (float) previewWidth / previewHeight;
                // Divides the preview aspect by 16:9 when it exceeds 1.7, otherwise by 4:3; a
                // 1920x1080 preview gives 1.7778 / 1.7778, about 1.0.
                aspectCorrection = aspect / (aspect > 1.7F ? 1.7777778F : 1.3333334F);
            } else {
                aspectCorrection = 1.0F;
            }
            float correctedLongScale = longScale * aspectCorrection;
            // The larger scale makes the preview cover the view. Example without correction: a
            // 1080x1920 view and a 1440x1080 preview give long scale 1920/1440, about 1.333, and
            // short scale 1.0, so scale is about 1.333.
            float scale = Math.max(correctedLongScale, shortScale);
            float longOffset = ((int) (scale / correctedLongScale * longSide) - viewLong) / 2;
            // Offsets are half the overflow past the view, with integer division; in that example
            // longOffset is 0 and shortOffset is (1440 - 1080) / 2 = 180, so the preview spans
            // -180 to 1260 across the short side.
            float shortOffset = ((int) (scale / shortScale * shortSide) - viewShort) / 2;

            float[] dst;
            // Each case gives where the view's top-left, top-right, bottom-left and bottom-right
            // corners land, rotated to match the display.
            switch (degrees) {
                case 0:
                    dst = new float[] {
                            -shortOffset, -longOffset,
                            shortSide + shortOffset, -longOffset,
                            -shortOffset, longSide + longOffset,
                            shortSide + shortOffset, longSide + longOffset};
                    break;
                case 90:
                    dst = new float[] {
                            -longOffset, shortSide + shortOffset,
                            -longOffset, -shortOffset,
                            longSide + longOffset, shortSide + shortOffset,
                            longSide + longOffset, -shortOffset};
                    break;
                case 180:
                    dst = new float[] {
                            shortSide + shortOffset, longSide + longOffset,
                            -shortOffset, longSide + longOffset,
                            shortSide + shortOffset, -longOffset,
                            -shortOffset, -longOffset};
                    break;
                case 270:
                    dst = new float[] {
                            longSide + longOffset, -shortOffset,
                            longSide + longOffset, shortSide + shortOffset,
                            -longOffset, -shortOffset,
                            -longOffset, shortSide + shortOffset};
                    break;
                default:
                    dst = null;
            }

            float[] src = new float[] {
                    0.0F, 0.0F,
                    width, 0.0F,
                    0.0F, height,
                    width, height};
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            cameraView.setTransform(matrix);
        } else {
            // Any pending configure message is replaced by a new one, so the transform is retried
            // later through MessageHandler.
            cameraView.messageHandler.removeMessages(CameraSurfaceView2.MESSAGE_CONFIGURE_PREVIEW);
            cameraView.messageHandler.obtainMessage(CameraSurfaceView2.MESSAGE_CONFIGURE_PREVIEW).sendToTarget();
        }
    }
}
