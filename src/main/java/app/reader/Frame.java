/*
 * Holds raw pixel bytes with their width, height and format. copyFrom overwrites this frame's
 * existing array in place, so it must be at least as long as the source's or arraycopy throws; a
 * null source changes nothing.
 */
package app.reader;

import app.video.capture.ImageFormat;

public class Frame
{
    public byte[] pixels;
    public int width, height;

    public ImageFormat format;

    public Frame(byte[] pixels, int width, int height, ImageFormat format)
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void copyFrom(Frame other)
    {
        if(other != null) {
            System.arraycopy (other.pixels, 0, this.pixels, 0, other.pixels.length);
            this.width = other.width;
            this.height = other.height;
            this.format = other.format;
        }
    }
}
