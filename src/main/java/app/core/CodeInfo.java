/*
 * Splits a dot-separated payload path into named fields, keeping the whole path as dotId.
 */
package app.core;

/**
 * The fields of a payload path TYPE.CODES.OPTIONS.VERSION.VALUE, such as
 * GC41.KE.WOM1.v5.00071979 or Barcode.QRCODE.DEFAULT.v0.https://a.b/c. The value is all that
 * follows the fourth dot. In a dot's value a further dot begins the suffix, which the decoded
 * value leaves out (00071979.R: decodeValue 00071979, suffix R); barcode text keeps its dots.
 * Missing fields are empty.
 */
public class CodeInfo {
    public String type, codes, options, value, decodeValue;
    public String suffix;
    /**
     * The whole payload path, as the admin list and the server name a dot.
     */
    public String dotId;

    public CodeInfo(String path) {
        dotId = path;
        String[] f = {"", "", "", "", ""};
        // Limit 5 keeps every later dot inside the fifth part, and copying into f pads short
        // paths: "A.B" leaves options, value and decodeValue empty.
        String[] parts = path.split("\\.", 5);
        System.arraycopy(parts, 0, f, 0, parts.length);
        type = f[0];
        codes = f[1];
        options = f[2];
        value = f[4];
        decodeValue = value;
        int dot = value.indexOf('.');
        // suffix stays null, not empty, when the value has no dot or the type is Barcode.
        if (!type.equals("Barcode") && dot >= 0) {
            decodeValue = value.substring(0, dot);
            suffix = value.substring(dot + 1);
        }
    }
}
