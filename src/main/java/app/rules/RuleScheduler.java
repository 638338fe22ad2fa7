/*
 * Starts the daily rules reload through the shared SchedulerState; ScheduleCanceller undoes it.
 */
package app.rules;

import java.util.concurrent.TimeUnit;

/**
 * Reloads the device rules now and then once a day, on the state's executor.
 */
public class RuleScheduler {
    public final SchedulerState state;

    public RuleScheduler(SchedulerState state) {
        this.state = state;
    }

    public void start() {
        state.shutDown = false;
        // Set before scheduling because the task clears pending as it begins; the first run has no
        // delay.
        UpdateTask.pending = true;
        state.update = state.executor.scheduleWithFixedDelay(UpdateTask.getInstance(), 0, 1, TimeUnit.DAYS);
    }
}
