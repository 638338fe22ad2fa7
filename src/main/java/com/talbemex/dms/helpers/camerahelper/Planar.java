/*
 * Repacks YUV_420_888 planes into a tightly packed NV21 buffer. Sources are read with absolute
 * gets, so their positions stay untouched, and dst is left flipped for reading.
 */
package com.talbemex.dms.helpers.camerahelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The reader SDK's YUV plane packer, in plain Java: turns the three planes of a YUV_420_888
 * camera2 image into one NV21 frame (the Y rows, then V and U interleaved), as the legacy camera
 * delivers it.
 */
public class Planar {

    /**
     * Writes width * height * 3 / 2 bytes into dst from its start. The chroma planes share
     * rowStride and pixelStride and hold height / 2 rows of width / 2 samples (chromaWidth and
     * chromaHeight, the caller's byte span and count of full rows, follow from these). The Y row
     * stride is not given, so it is taken from the Y plane's size.
     */
    public static void packYvuInterleaved(Buffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height,
                                          int chromaWidth, int chromaHeight, int pixelStride, int rowStride) {
        // dst must be a ByteBuffer holding width * height * 3 / 2 bytes, e.g. 460800 for 640x480;
        // clear starts writing at zero.
        ByteBuffer out = (ByteBuffer) dst;
        out.clear();
        // The last Y row may lack padding, hence (limit - width) / (height - 1): 640x480 with
        // 704-byte rows has limit 704*479+640 = 337856, giving 704.
        int yRowStride = height > 1 ? (y.limit() - width) / (height - 1) : width;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out.put(y.get(row * yRowStride + col));
            }
        }
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // With pixelStride 2 and rowStride 704, row 1 column 3 reads index 710 from both
                // chroma planes.
                int index = row * rowStride + col * pixelStride;
                out.put(v.get(index));
                out.put(u.get(index));
            }
        }
        out.flip();
    }
}
