/*
 * Process-wide engine, created on the first getInstance call, that keeps action settings, the rule
 * loader and the rule scheduler's state. Rules are loaded by settings.name. getVersion loads them
 * if absent and reports the current RuleRegistry version. ensureInitialized goes through
 * startScheduler, which also runs a background scheduler when no name is set. ReaderBase sets the
 * started flag so that appstart is queued only once.
 */
package app.reader;

import app.metrics.ActionConfig;
import app.metrics.AppMetrics;
import app.core.rules.RuleLoader;
import app.core.rules.RuleRegistry;
import app.rules.RuleScheduler;
import app.rules.RuleSet;
import app.rules.ScheduleCanceller;
import app.rules.SchedulerState;
import app.rules.UpdateTask;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Engine {
    public static Engine instance;
    public ActionConfig settings = new ActionConfig();
    public SchedulerState schedulerState = null;
    public boolean started = false;
    public RuleLoader ruleLoader = new RuleLoader();

    /**
     * Creating the engine also makes sure the AppMetrics singleton exists.
     */
    public Engine() {
        AppMetrics.getInstance(SdkInitProvider.getAppContext());
    }

    public static Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    public String getVersion() {
        RuleLoader loader = this.ruleLoader;
        if (loader.rules == null) {
            loader.load(this.settings.name);
        }
        RuleSet ruleSet = RuleRegistry.current;
        return ruleSet != null ? ruleSet.version : "0.0.0.0";
    }

    // Loads the device rules once, before their first use.
    public final void ensureInitialized() {
        if (this.ruleLoader.rules == null) {
            startScheduler();
        }
    }

    // Starts the rule scheduler when no name is configured, then reloads the rules.
    public final void startScheduler() {
        if (this.settings.name == null) {
            if (this.schedulerState == null) {
                SchedulerState state = new SchedulerState();
                this.schedulerState = state;
                state.executor = Executors.newScheduledThreadPool(1);
                new RuleScheduler(state).start();
            }
            UpdateTask.getInstance();
            // A restart happens only while no update is running or pending. It queues a
            // ScheduleCanceller, shuts the old executor down, and starts a new scheduler on a
            // fresh single-thread pool that shares the same state.
            if (!UpdateTask.running && !UpdateTask.pending) {
                SchedulerState state = this.schedulerState;
                if (state != null) {
                    if (!state.shutDown) {
                        state.executor.schedule(new ScheduleCanceller(state), 0L, TimeUnit.SECONDS);
                        state.executor.shutdown();
                        state.shutDown = true;
                    }
                    state.executor = Executors.newScheduledThreadPool(1);
                    new RuleScheduler(state).start();
                }
            }
        }
        // Rules load on every call, whether or not a name is set.
        this.ruleLoader.load(this.settings.name);
    }
}
