/*
 * CameraRules.load stores each fully loaded set here; null before the first success.
 */
package app.core.rules;

import app.rules.RuleSet;

/**
 * The device rules in force, once loaded.
 */
public class RuleRegistry {
    public static RuleSet current;
}
