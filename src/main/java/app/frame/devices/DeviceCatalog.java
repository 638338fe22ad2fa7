/*
 * Holds a fixed-size list of model names, each paired with an SDK level; Arrays.asList allows
 * replacing entries but not adding or removing them.
 */
package app.frame.devices;

import java.util.Arrays;
import java.util.List;

public class DeviceCatalog
{
	public static final List<DeviceInfo> devices = Arrays.asList(
            new DeviceInfo("Nexus 5", 21),
			new DeviceInfo("F510", -1),
			new DeviceInfo("H950", -1),
			new DeviceInfo("H955", -1),
			new DeviceInfo("H959", -1),
			new DeviceInfo("LS996", -1),
			new DeviceInfo("US995", -1),
			new DeviceInfo("HTC U Play", -1)
			);
}
