package app.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FramePool
{
	public final List<Frame> freeFrames = new ArrayList<>();
	public final Map<String, Frame> frames = new HashMap<>();

	public int capacity = 8;

	public FramePool()
	{
		this.capacity = 8;
	}

	/**
	 * Stores a copy of frame under key, reusing the key's slot first when the frame fits it, then a
	 * large enough free slot. Otherwise it makes a new one while the pool holds fewer than capacity
	 * frames. Returns false when no slot is found.
	 */
	public boolean cacheFrame(String key, Frame frame)
	{
		boolean result;

		Frame slot = frames.get(key);
		// the key's slot is let go when the frame no longer fits it, e.g. after a resolution change
		if(slot != null && frame.pixels.length > slot.pixels.length)
		{
			frames.remove(key);
			slot = null;
		}
		if(slot == null)
		{
			slot = null;
			// nab a slot
			while (freeFrames.size() > 0)
			{
				// Free slots too small for the frame are taken off the free list and not put back.
				slot = freeFrames.remove(0);
				// verify that the size fits
				if (frame.pixels.length <= slot.pixels.length)
				{
					break;
				}
				// null if we encountered one that didn't fit
				slot = null;
			}
			// create a new one
			if(slot == null)
			{
				// impose limit on the number
				if((frames.size() + freeFrames.size()) < this.capacity)
				{
					try
					{
						// make a new buffer, with the same details as this one
						byte[] buffer = new byte[frame.pixels.length];
						System.arraycopy(frame.pixels, 0, buffer, 0, buffer.length);
						slot = new Frame(buffer, frame.width, frame.height, frame.format);
					}
					catch(Exception e)
					{
						slot = null;
						e.printStackTrace();
					}
				}
			}
			else
			{
				// copy to buffer
				slot.copyFrom(frame);
			}
		}
		else
		{
			// copy to buffer
			slot.copyFrom(frame);
		}

		if(slot != null)
		{
			frames.put(key, slot); // add to slot cache
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}
}
