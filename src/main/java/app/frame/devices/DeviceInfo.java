package app.frame.devices;

/**
 * A model name paired with an int. Both fields stay public and mutable.
 */
public class DeviceInfo
{
	public String model;
	public int value;

	public DeviceInfo(String model, int value)
	{
		this.model = model;
		this.value = value;
	}
}
