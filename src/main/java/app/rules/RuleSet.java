/*
 * CameraRules.load fills it and publishes it as RuleRegistry.current.
 */
package app.rules;

/**
 * The loaded device rules: their version and the entry chosen for this device.
 */
public class RuleSet {
    public String version;
    public RuleEntry entry;
}
