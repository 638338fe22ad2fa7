/*
 * Classifies a scanned code from its parsed text. The constructor wraps the text in a CodeInfo,
 * then reads its suffix, type, codes and options to pick one Symbology. It leaves
 * NoSymbology.Undefined when no rule matches. The tests run in a fixed order and the first match
 * wins, so earlier rules shadow later ones. Nested enums list symbol and field kinds, each with a
 * label and a numeric id, and a static block loads them when Barcode itself is first loaded.
 */
package app.barcode;

import app.core.CodeInfo;
import app.reader.ReaderBase.AudioSymbology;
import app.reader.ReaderBase.ImageSymbology;
import app.reader.ReaderBase.NoSymbology;
import app.reader.ReaderBase.Symbology;

public class Barcode {
    public CodeInfo source;
    public Symbology symbology;

    // Load the nested enum classes eagerly.
    static {
        SymbolType.values();
        Sgtin96Field.values();
        DataBarType.values();
        Gs1AiType.values();
        SpidType.values();
        GiaiType.values();
    }

    /**
     * The rules are tried in this order: an R suffix, then GC41 with KE and WOM1, then exactly IR
     * with KE and WOM1, then Barcode with QRCODE, then Audio, then one-dimensional Barcode codes.
     * For example, type IR with a suffix ending in R gives Image_SmartLabel, not
     * Image_Recognition.
     */
    public Barcode(String text) {
        this.source = new CodeInfo(text);
        this.symbology = NoSymbology.Undefined;
        String suffix = this.source.suffix;
        boolean isOneD = false;
        // Only suffix is null-checked here. Type, codes and options are dereferenced directly
        // below, so they must be non-null whenever this suffix test fails.
        if (suffix != null && suffix.endsWith("R")) {
            this.symbology = ImageSymbology.Image_SmartLabel;
        } else if (this.source.type.contains("GC41") && this.source.codes.contains("KE") && this.source.options.contains("WOM1")) {
            this.symbology = ImageSymbology.Image_Talbemex;
        } else {
            // Unlike the GC41 test, this one needs type to equal IR exactly, so a type such as IR2
            // falls through to the later tests.
            if (this.source.type.equals("IR") && this.source.codes.contains("KE") && this.source.options.contains("WOM1")) {
                this.symbology = ImageSymbology.Image_Recognition;
            } else {
                if (this.source.type.contains("Barcode") && this.source.codes.contains("QRCODE")) {
                    this.symbology = ImageSymbology.Image_QRCode;
                } else if (this.source.type.contains("Audio")) {
                    // An Audio type without AFRE in its codes keeps Undefined and never reaches
                    // the one-dimensional checks.
                    if (this.source.codes.contains("AFRE")) {
                        this.symbology = AudioSymbology.Audio_Talbemex;
                    }
                } else {
                    // Reaching here with Barcode in the type already means codes lack QRCODE,
                    // since that pair was taken above.
                    if (this.source.type.contains("Barcode") && !this.source.codes.contains("QRCODE")) {
                        isOneD = true;
                    }
                    if (isOneD) {
                        String codes = this.source.codes;
                        // These are substring tests in order, and the first hit wins: codes
                        // UPCA,EAN13 yield Image_1D_UPCA. Image_1D_DataBar_Expanded is never
                        // chosen here, and codes matching none of the names keep Undefined.
                        if (codes.contains("UPCA")) {
                            this.symbology = ImageSymbology.Image_1D_UPCA;
                        } else if (codes.contains("UPCE")) {
                            this.symbology = ImageSymbology.Image_1D_UPCE;
                        } else if (codes.contains("EAN8")) {
                            this.symbology = ImageSymbology.Image_1D_EAN8;
                        } else if (codes.contains("EAN13")) {
                            this.symbology = ImageSymbology.Image_1D_EAN13;
                        } else if (codes.contains("CODE39")) {
                            this.symbology = ImageSymbology.Image_1D_Code39;
                        } else if (codes.contains("CODE128")) {
                            this.symbology = ImageSymbology.Image_1D_Code128;
                        } else if (codes.contains("DATABAR")) {
                            this.symbology = ImageSymbology.Image_1D_DataBar;
                        } else if (codes.contains("ITF_GTIN_14")) {
                            this.symbology = ImageSymbology.Image_1D_ITF_GTIN_14;
                        } else if (codes.contains("ITF_VARIABLE")) {
                            this.symbology = ImageSymbology.Image_1D_ITF_Variable;
                        }
                    }
                }
            }
        }
    }

    public enum SymbolType {
        Image_Talbemex("Image_Talbemex", 10),
        Audio_Talbemex("Audio_Talbemex", 11),
        UPC_A("UPC_A", 1),
        UPC_E("UPC_E", 2),
        EAN_13("EAN_13", 3),
        EAN_8("EAN_8", 4),
        Code_39("Code_39", 5),
        Code_128("Code_128", 6),
        DataBar("DataBar", 7),
        QRCode("QRCode", 8),
        GTIN_14("GTIN-14", 9),
        VariableMeasure("Variable Measure", 15),
        Unstructured_Data("Unstructured Data", 13),
        Description("Description", 12),
        ImageRecognition("ImageRecognition", 14),
        GIAI("GIAI", 16),
        ITF("ITF", 17);

        SymbolType(String label, int id) {}
    }

    public enum Sgtin96Field {
        SGTIN96_Std_Format("Std_Format", 100),
        SGTIN96_CompanyPrefix("CompanyPrefix", 102),
        SGTIN96_SerialNumber("SerialNumber", 101),
        SGTIN96_ItemReference("ItemReference", 103),
        SGTIN96_Indicator("IndicatorDigit", 104),
        SGTIN_96_FilterValue("FilterValue", 105);

        Sgtin96Field(String label, int id) {}
    }

    public enum DataBarType {
        DataBar_Formatted_List("FormattedList", 200);

        DataBarType(String label, int id) {}
    }

    public enum GiaiType {
        GIAI_CompanyPrefix("Company Prefix", 500),
        GIAI_AssetID("Asset ID", 501);

        GiaiType(String label, int id) {}
    }

    public enum SpidType {
        SPID_ExtraData("ExtraData", 400);

        SpidType(String label, int id) {}
    }

    public enum Gs1AiType {
        GS1_AI_Price("Price", 300),
        GS1_AI_WeightLb("Weight_Lb", 301),
        GS1_AI_WeightKg("Weight_Kg", 302),
        GS1_AI_SellByDate("SellByDate", 303),
        GS1_AI_ItemCount("ItemCount", 304);

        Gs1AiType(String label, int id) {}
    }
}
