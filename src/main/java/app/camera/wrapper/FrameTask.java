/*
 * Callback run once per preview listener when a capture session is configured.
 */
package app.camera.wrapper;

public interface FrameTask {
        void execute();
    }
