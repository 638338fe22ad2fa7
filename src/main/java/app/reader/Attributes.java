package app.reader;

import app.scan.BufferCache;

import java.util.HashMap;

/**
 * Generic class to support storing basic name-value pairs.
 */
public class Attributes
{
	public HashMap<String, Object> values;
	/**
	 * Set once the attributes were handed to the reader's callback.
	 */
	public boolean notified;

	public Attributes()
	{
		this.values = new HashMap<String, Object>();
	}

	public Attributes(Attributes toClone)
	{
		this.values = new HashMap<String, Object>();
		this.values.putAll(toClone.values);
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public Object getValue(String key) {
		return this.values.get(key);
	}

	/**
	 * When release is true, every Image_Frame#_ entry returns its buffer to the shared cache; the
	 * map is cleared either way.
	 */
	public void releaseFrames(boolean release)
	{
		if(release)
		{
			for (String key : this.values.keySet())
			{
				// check for a frame key
				if(key.startsWith("Image_Frame#_"))
				{
					// The key suffix is the frame number, so Image_Frame#_12 gives 12; a
					// non-numeric suffix throws NumberFormatException.
					int frameNum = Integer.decode(key.replace("Image_Frame#_", ""));

					// here we add the frame back to the cache and remove it from the 'in use' list
					BufferCache cache = BufferCache.getInstance();
					byte[] buffer = cache.framesByIndex.remove(frameNum);
					if(buffer != null)
					{
						cache.frames.add(buffer);
					}
				}
			}

		}
		this.values.clear();
	}
}
