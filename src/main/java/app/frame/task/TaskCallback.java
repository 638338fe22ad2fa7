/*
 * Two no-argument callbacks, onStart and onFinish, that return nothing.
 */
package app.frame.task;

public interface TaskCallback
{
	public void onFinish();
	public void onStart();
}
