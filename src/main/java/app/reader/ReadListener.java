/*
 * Callbacks handed a read's Attributes, one named for its start and one for its finish.
 */
package app.reader;

public interface ReadListener {
    void onStarted(Attributes attributes);

    void onFinished(Attributes attributes);
}
