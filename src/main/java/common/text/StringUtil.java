/*
 * Returns a new StringBuilder holding text; null text throws.
 */
package common.text;

/**
 * Text helpers.
 */
public class StringUtil {

	public static StringBuilder builder(String text) {
		return new StringBuilder(text);
	}
}
