package app.core.rules;

import sdk.camera.rules.CameraRules;

/**
 * The engine's name for the device rules.
 */
public class RuleLoader extends CameraRules {
}
