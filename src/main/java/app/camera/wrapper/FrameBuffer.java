/*
 * Process-wide singleton shared by the preview callback and frame consumers. The lock guards
 * pendingFrame and frameSize, frameAvailable gains one permit per delivered frame, and bufferPool
 * collects arrays to be handed back to the camera.
 */
package app.camera.wrapper;

import android.graphics.Point;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class FrameBuffer {

    
    public static FrameBuffer instance;
    
    public final ConcurrentLinkedQueue<byte[]> bufferPool = new ConcurrentLinkedQueue<>();
    
    public final ReentrantLock lock = new ReentrantLock();
    
    public final Semaphore frameAvailable = new Semaphore(0);
    
    public boolean closed = false;
    
    public  byte[] pendingFrame = null;
    
    public final Point frameSize = new Point();
    
    public static FrameBuffer getInstance() {
        if(instance == null) {
            instance = new FrameBuffer();            
        }
        return instance;
    }
}
