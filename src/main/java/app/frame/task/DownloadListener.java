package app.frame.task;

/**
 * What a file download reports back to: the task that started it.
 */
public interface DownloadListener {
}
