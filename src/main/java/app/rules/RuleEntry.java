/*
 * CameraRules.load leaves ruleName "default" and profile null when no profile lists Build.MODEL.
 */
package app.rules;

import sdk.camera.rules.DeviceProfile;

/**
 * The rule chosen for this device: its name and camera profile (null when it has none).
 */
public class RuleEntry {
    public String ruleName;
    public DeviceProfile profile;
}
