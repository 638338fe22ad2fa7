/*
 * The name defaults to the rules asset path, relative to the assets root.
 */
package app.metrics;

/**
 * The engine's settings: name is the path of the device rules in the app's assets.
 */
public class ActionConfig {
    public String name = "rules/camera_rules.json";
}
