/*
 * Fills a static, mutable list of device model names once, when the class first loads.
 */
package app.frame.devices;

import java.util.LinkedList;
import java.util.List;

public class ExcludedDeviceNames
{
	public static final List<String> names = new LinkedList<String>();

	static
	{
		names.add("Nexus One");
		names.add("Da Google Phone");
		names.add("Acer Liquid");
		names.add("HTC HD2");
		names.add("ADR6300");
		names.add("SPH-P100");
		// This name is added again here and on the next line, so the list holds it three times.
		names.add("Nexus One");
		names.add("Nexus One");
		names.add("Ally");
	}
}
