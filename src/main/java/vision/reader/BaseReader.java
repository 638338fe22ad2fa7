/*
 * Base class for readers that decode frames away from the caller's thread. start makes one daemon
 * worker thread, named after the reader and run at its priority. read queues one decode per frame
 * on that worker and returns at once. ReadTask.run calls the subclass's decode and keeps the
 * FrameSlot in task.result, or null if a RuntimeException escaped, in which case it also sets
 * publishedReadError. It then releases doneSemaphore when one is set. A single worker runs the
 * tasks in queue order, so each frame's result replaces the one before it in the shared task.
 */
package vision.reader;

import android.graphics.RectF;

import app.barcode.BarcodeHolder;
import app.reader.Attributes;
import app.reader.FrameSlot;
import app.reader.Properties;
import app.reader.ReaderBase.ReadError;
import app.video.capture.ImageFormat;
import vision.schedule.Scheduler;
import vision.schedule.TaskEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A reader of one kind of symbology. Each reader decodes frames on its own worker thread: read()
 * hands the frame over and returns; the worker keeps the result in task.result and releases
 * task.doneSemaphore once per frame, whatever happens.
 */
public abstract class BaseReader {
    public final String name;
    public final Scheduler.SourceKind sourceKind;
    public final Scheduler.Priority priority;
    /**
     * The constructor also copies the same mode into readerType, so the two start out equal.
     */
    public int mode;
    /**
     * The native reader's handle.
     */
    public long nativeHandle;
    public ImageFormat imageFormat;
    public Attributes stats = new Attributes();
    public long timeoutMs;
    /**
     * Set once the reader has decoded a frame.
     */
    public boolean started;
    /**
     * When set, the detailed statistics of each read are collected.
     */
    public boolean reading;
    /**
     * The part of the frame to read, as fractions of its width and height.
     */
    public RectF region = new RectF(0f, 0f, 1f, 1f);
    public boolean closed;
    public ReadTask task = new ReadTask();
    public int readerType;
    public BarcodeHolder results = new BarcodeHolder();
    public ReadError publishedReadError = ReadError.None;
    public ExecutorService worker;

    public BaseReader(String name, Scheduler.SourceKind sourceKind, int mode, Properties properties, ImageFormat imageFormat, Scheduler.Priority priority, boolean collectStats) {
        this.name = name;
        this.sourceKind = sourceKind;
        this.mode = mode;
        this.readerType = mode;
        this.imageFormat = imageFormat;
        this.priority = priority;
        this.reading = collectStats;
    }

    /**
     * Implemented by each subclass and called only on the worker thread, from ReadTask.run; any
     * RuntimeException it throws is caught there.
     */
    public abstract FrameSlot decode(byte[] data, int width, int height, int stride, int frameNo, boolean force);

    /**
     * Starts the worker; timeoutMs is the time a read is given.
     */
    public void start(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        // A single-thread executor means decodes never overlap, which is what lets every frame
        // share the one ReadTask and its result field.
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name + "Reader");
            t.setPriority(priority.threadPriority);
            // A daemon worker does not keep the JVM alive once the other threads have ended.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * shutdown lets queued decodes finish but rejects new ones; before start, worker is null and
     * there is nothing to stop.
     */
    public void stop() {
        if (worker != null)
            worker.shutdown();
    }

    /**
     * False before start and after stop, which is exactly when read's execute would fail.
     */
    public boolean canRead() {
        return worker != null && !worker.isShutdown();
    }

    /**
     * The code the native readers take for an image format.
     */
    public int getReadMark(ImageFormat format) {
        // The code is the enum's position, so reordering the ImageFormat constants changes the
        // codes the native readers receive.
        return format.ordinal();
    }

    /**
     * start must come first, because worker is used without a null check; after stop, execute
     * throws RejectedExecutionException.
     */
    public void read(final byte[] data, final int width, final int height, final int stride, final int frameNo, final boolean force) {
        worker.execute(() -> task.run(data, width, height, stride, frameNo, force));
    }

    public class ReadTask {
        public FrameSlot result;
        /**
         * Set by the caller, which waits on it for each frame; while it is null no signal is
         * given.
         */
        public Semaphore doneSemaphore;

        /**
         * Only RuntimeException is caught, but the finally block releases the semaphore on every
         * exit, so a waiting caller is never left blocked by a failed decode.
         */
        void run(byte[] data, int width, int height, int stride, int frameNo, boolean force) {
            try {
                result = decode(data, width, height, stride, frameNo, force);
            } catch (RuntimeException e) {
                result = null;
                publishedReadError = ReadError.Error_Internal;
            } finally {
                if (doneSemaphore != null)
                    doneSemaphore.release();
            }
        }

        /**
         * Returns the milliseconds since the event began and keeps them in the scheduler's
         * statistics.
         */
        public long recordEvent(TaskEvent event) {
            // Integer division truncates: a start 250,400,000 ns ago gives 250 ms.
            long elapsed = (System.nanoTime() - event.startNanos) / 1000000L;
            Scheduler scheduler = Scheduler.getInstance();
            // Readers run on separate workers but write into one HashMap, so each write holds
            // statsLock; a later event of the same reader and type overwrites the earlier one.
            synchronized (scheduler.statsLock) {
                scheduler.stats.put(name + "_" + event.type, elapsed);
            }
            return elapsed;
        }
    }
}
