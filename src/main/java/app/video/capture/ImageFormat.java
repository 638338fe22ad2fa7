package app.video.capture;

/**
 * Defines the image format.
 * 
 */

public enum ImageFormat {
    /** A YUV 4:2:0 planar image buffer */
    YUV420,   
    /** A raw image buffer that is already in RGB32 (ARGB 8888) format. */
    ARGB8888; 
}
