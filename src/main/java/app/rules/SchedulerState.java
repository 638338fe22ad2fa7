/*
 * Shared state: executor must be set before RuleScheduler.start, which puts its future in update
 * for ScheduleCanceller.
 */
package app.rules;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * The executor of the rules update and whether it was shut down.
 */
public class SchedulerState {
    public ScheduledExecutorService executor;
    public boolean shutDown;
    public ScheduledFuture<?> update;
}
