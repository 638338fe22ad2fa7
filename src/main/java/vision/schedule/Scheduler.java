/*
 * One lazily created, process-wide Scheduler collects timings from every reader's
 * ReadTask.recordEvent into stats under statsLock, keyed as reader name, underscore, event type.
 * The enums name the kinds of source a reader reads and map a priority to a Java thread priority.
 */
package vision.schedule;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared by all readers: the kinds of source they read, the priority of their workers, and the
 * timings their tasks record (under statsLock) until a video reader takes them over.
 */
public class Scheduler {
    public static Scheduler instance;
    public final Object statsLock = new Object();
    /**
     * A HashMap is not thread-safe, so every writer holds statsLock.
     */
    public Map<String, Object> stats = new HashMap<>();

    public enum SourceKind {
        Barcode,
        Talbemex
    }

    public enum Priority {
        /**
         * Thread.NORM_PRIORITY is 5, the default priority of a Java thread.
         */
        Medium(Thread.NORM_PRIORITY);

        public final int threadPriority;

        Priority(int threadPriority) {
            this.threadPriority = threadPriority;
        }
    }

    /**
     * Synchronized, so two threads calling this for the first time still share a single instance.
     */
    public static synchronized Scheduler getInstance() {
        if (instance == null)
            instance = new Scheduler();
        return instance;
    }
}
