/*
 * Plain public fields describing one handset camera model; nothing here reads or changes them.
 */
package sdk.camera.rules;

/**
 * What the device rules know of one handset model's camera.
 */
public class DeviceProfile {
    public boolean limitedAf;
    public boolean supportsIpp;
    /**
     * Camera parameters to set, as "key=value".
     */
    public String[] extraParams;
}
