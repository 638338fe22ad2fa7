package app.frame.devices;

/**
 * A model name paired with an SDK level. Both fields stay public and mutable.
 */
public class DeviceInfo
{
	public String model;
	public int sdkVersion;

	public DeviceInfo(String model, int sdkVersion)
	{
		this.model = model;
		this.sdkVersion = sdkVersion;
	}
}
