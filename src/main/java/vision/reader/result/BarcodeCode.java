/*
 * Builds one code from a JSON object: value is copied as text, and the integer symbology is
 * matched against the ImageSymbology constants.
 */
package vision.reader.result;

import app.reader.ReaderBase.ImageSymbology;
import app.reader.ReaderBase.NoSymbology;
import app.reader.ReaderBase.Symbology;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One code of the native barcode reader's answer: {"value": text, "symbology": symbology bit}.
 */
public class BarcodeCode {
    public String value;
    public Symbology format = NoSymbology.Undefined;

    public static BarcodeCode fromJson(JSONObject json) throws JSONException {
        BarcodeCode code = new BarcodeCode();
        code.value = json.getString("value");
        int bit = json.getInt("symbology");
        // The loop has no break, so if two constants share the bit the last one wins; with no
        // match, format stays NoSymbology.Undefined. A missing key throws JSONException.
        for (ImageSymbology s : ImageSymbology.values()) {
            if (s.value == bit)
                code.format = s;
        }
        return code;
    }
}
