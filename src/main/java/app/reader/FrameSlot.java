/*
 * Pairs a decoded Barcode with its read's Attributes and stores that read's pixel frame inside
 * them, under Image_Frame#_ followed by FrameNumber. setFrame borrows a buffer from the shared
 * BufferCache, getFrame reads the Frame back, and Attributes.releaseFrames returns the buffers.
 */
package app.reader;

import app.barcode.Barcode;
import app.scan.BufferCache;

public class FrameSlot
{
    public Attributes attributes;
    public Barcode symbol;

    public FrameSlot(Barcode symbol, Attributes attributes, boolean wantsUI) {
        this.symbol = symbol;
        this.attributes = attributes;
    }

    public Frame getFrame() {
        Frame result = null;
        if(this.attributes != null)
        {
            // FrameNumber must be an Integer or this cast throws. For 3, the key is
            // Image_Frame#_3.
            Integer frameNum = (Integer)attributes.values.get("FrameNumber");
            if(frameNum != null)
            {
                String frameKey = "Image_Frame#_" + Integer.toString(frameNum);
                result = (Frame)this.attributes.getValue(frameKey);
            }
        }
        return result;
    }

    public void setFrame(byte[] pixels) {
        // Unlike getFrame, this does not null-check attributes.
        Integer frameNum = (Integer)attributes.values.get("FrameNumber");
        if(frameNum != null)
        {
            BufferCache bufferCache = BufferCache.getInstance();
            // A buffer already bound to this frame number is reused as it is.
            byte[] buffer = bufferCache.framesByIndex.get(frameNum);

            // reuse a cached buffer when this frame has none yet
            if(buffer == null)
            {
                // Free buffers are taken first. A new one of frameByteCount bytes is made only
                // while bound plus free buffers number fewer than 8; at that limit, nothing is
                // stored.
                if(bufferCache.frames.size() > 0)
                {
                    // pop the first one
                    buffer = bufferCache.frames.remove(0);
                }
                else
                {
                    // impose limit on the number
                    if((bufferCache.framesByIndex.size() + bufferCache.frames.size()) < 8)
                    {
                        // allocate a new one
                        buffer = new byte[bufferCache.frameByteCount];
                    }
                }
            }

            // now update this slot
            if(buffer != null)
            {
                // pixels must be no longer than the buffer, or arraycopy throws.
                System.arraycopy(pixels, 0, buffer, 0, pixels.length);
                bufferCache.framesByIndex.put(frameNum, buffer);
            }

            // generate a frame object
            if(buffer != null)
            {
                // Dimensions and format come from the cache's current settings, not from the
                // caller.
                Frame frame = new Frame(
                        buffer,
                        bufferCache.frameWidth,
                        bufferCache.frameHeight,
                        bufferCache.format
                );
                String frameKey = "Image_Frame#_" + Integer.toString(frameNum);
                attributes.values.put(frameKey, frame);
            }
        }
    }
}
