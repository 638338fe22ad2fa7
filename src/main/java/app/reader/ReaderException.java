/*
 * Checked exception whose message is given as text or as a string resource id resolved through the
 * app context.
 */
package app.reader;

import com.talbemex.dms.internal.SdkInitProvider;

public class ReaderException extends Exception
{
	public ReaderException(String message) {
		super(message);
	}

	public ReaderException(int msgId) {
		super(SdkInitProvider.getAppContext().getResources().getString(msgId));
	}
}
