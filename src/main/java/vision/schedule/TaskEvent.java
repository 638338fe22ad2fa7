/*
 * Captures System.nanoTime at construction; recordEvent later subtracts startNanos from the
 * current time to get whole elapsed milliseconds.
 */
package vision.schedule;

/**
 * One timed step of a read task; it starts when it is created.
 */
public class TaskEvent {
    public enum EventType {
        Reading,
        Buffering
    }

    public final long timeoutMs;
    public final EventType type;
    public final long startNanos = System.nanoTime();

    public TaskEvent(long timeoutMs, EventType type) {
        this.timeoutMs = timeoutMs;
        this.type = type;
    }
}
