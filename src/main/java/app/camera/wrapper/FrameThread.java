package app.camera.wrapper;

import android.graphics.Point;
import android.util.Log;

/**
 * Consumes frames from the shared FrameBuffer and passes each one to the camera decoder. Runs on
 * its own thread.
 */
public final class FrameThread extends Thread
{
	public CameraWrapper decoder = null;
	
	public boolean stopRequested = false;
	public final FrameBuffer frameQueue;
	
	public FrameThread()
	{
		frameQueue = FrameBuffer.getInstance();
	}

	@Override
	public void run()
	{
		decoder = CameraController.defaultInstance.errorListener;

		// The loop keeps going until another thread sets stopRequested to true.
		while (!stopRequested)
		{
			byte[] image = null;
			try
			{
				frameQueue.frameAvailable.acquire();
				// A closed queue hands out no more frames
				if (!frameQueue.closed)
				{
					// The frame is taken and cleared under the lock, so each frame is decoded once
					// and the producer never sees a half-taken slot.
					frameQueue.lock.lock();
					try
					{
						image = frameQueue.pendingFrame;
						frameQueue.pendingFrame = null;
					}
					finally
					{
						frameQueue.lock.unlock();
					}
				}
			}
			catch (InterruptedException e)
			{
				Log.v("FrameQueue", "FQ: frame aquire interrupted");
			}
			Point size = frameQueue.frameSize;
			
			if (decoder == null)
			{
				// Retried on every pass in case the camera was not ready when the thread started.
				decoder = CameraController.defaultInstance.errorListener;
			}
			
			if (image != null && !frameQueue.closed)
			{
				try
				{
					decoder.onFrame(image, size.x, size.y);
				}
				catch (Exception e)
				{
					// Drop the frame if decoding fails
				}
				// The buffer is handed back for reuse even when decoding threw.
				frameQueue.bufferPool.add(image);
			}
		}
	}
}
