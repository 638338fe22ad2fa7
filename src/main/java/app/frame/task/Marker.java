/*
 * Declares no methods, so implementing it adds only this type.
 */
package app.frame.task;

public interface Marker
{
}
