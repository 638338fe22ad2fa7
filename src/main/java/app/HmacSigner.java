/*
 * Only trims the text; null input throws NullPointerException.
 */
package app;

/**
 * Turns decoded barcode text into the string a Uri is parsed from.
 */
public class HmacSigner {
    public static String toUriString(String text) {
        return text.trim();
    }
}
