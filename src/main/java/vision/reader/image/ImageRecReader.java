/*
 * Publishes a one-entry static array naming the image-recognition symbology and decodes nothing
 * itself.
 */
package vision.reader.image;

import app.reader.ReaderBase.ImageSymbology;

/**
 * Image recognition has no reader here; only the symbologies it would read are named.
 */
public class ImageRecReader {
    public static ImageSymbology[] supportedTypes = {ImageSymbology.Image_Recognition};
}
