/*
 * One shared instance, so every scheduling runs the same object and the static flags describe
 * every run.
 */
package app.rules;

import app.reader.Engine;

/**
 * Reloads the engine's device rules; pending from its scheduling until it starts, running until
 * it ends.
 */
public class UpdateTask implements Runnable {
    public static UpdateTask instance;
    public static boolean running, pending;

    public static synchronized UpdateTask getInstance() {
        if (instance == null)
            instance = new UpdateTask();
        return instance;
    }

    @Override
    public void run() {
        pending = false;
        running = true;
        // finally clears running even if load throws; an exception escaping run would also end the
        // executor's later scheduled runs.
        try {
            Engine engine = Engine.getInstance();
            engine.ruleLoader.load(engine.settings.name);
        } finally {
            running = false;
        }
    }
}
