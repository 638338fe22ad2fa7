/*
 * Mutable container for one Barcode reference, null until a caller sets it.
 */
package app.barcode;

public class BarcodeHolder
{
    public Barcode barcode;
}
