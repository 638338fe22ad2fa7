/*
 * Stops the future that RuleScheduler.start stored.
 */
package app.rules;

/**
 * Cancels the state's scheduled rules update.
 */
public class ScheduleCanceller implements Runnable {
    public final SchedulerState state;

    public ScheduleCanceller(SchedulerState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // cancel(false) lets a reload already running finish; running is left for the task to
        // clear.
        if (state.update != null)
            state.update.cancel(false);
        UpdateTask.pending = false;
    }
}
