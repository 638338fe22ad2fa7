/*
 * Starts with the lowercase names of all four BlockAction values.
 */
package app.scanlog;

import java.util.HashSet;

/**
 * One cycle of the actions that a blocked dot may get, each once.
 */
public class ActionHistorySet extends HashSet<String> {

    public ActionHistorySet() {
        add("skip");
        add("warn");
        add("noaction");
        add("unknown");
    }
}
