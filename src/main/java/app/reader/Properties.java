/*
 * Wraps a map of string reader properties; the map starts null until assigned.
 */
package app.reader;

import java.util.HashMap;

public class Properties
{
    public HashMap<String, String> properties;

}
