/*
 * Common base for readers. Each instance gets empty Attributes, the app context and a fair lock,
 * and its constructor queues the appstart metric until the shared Engine is marked started.
 * Symbologies are enum constants carrying a label and a bit value. A set of them therefore travels
 * as one int mask, built with applyFlags and tested by isSupported against the image or audio
 * constants.
 */
package app.reader;

import android.content.Context;

import app.metrics.AppMetrics;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.concurrent.locks.ReentrantLock;

public class ReaderBase {
    public Attributes attributes = new Attributes();
    public Context context = SdkInitProvider.getAppContext();
    /**
     * Fair mode hands the lock to waiting threads in arrival order.
     */
    public ReentrantLock lock = new ReentrantLock(true);

    /**
     * applyFlags returns the mask with this symbology added, and getLabel returns its display
     * text.
     */
    public interface Symbology {
        int applyFlags(int i);

        String getLabel();
    }

    public enum StreamMode {
        Streaming_Managed,
        Streaming_Unmanaged,
        File
    }

    public enum ReaderType {
        ImageReader,
        AudioReader
    }

    /**
     * Each value is a distinct single bit, so masks combine by OR: UPC A with EAN 13 is 16 | 64 =
     * 80.
     */
    public enum ImageSymbology implements Symbology {
        Image_Talbemex("Image Talbemex", 1),
        Image_SmartLabel("SmartLabel", 2),
        Image_1D_UPCA("UPC A", 16),
        Image_1D_UPCE("UPC E", 32),
        Image_1D_EAN13("EAN 13", 64),
        Image_1D_EAN8("EAN 8", 128),
        Image_1D_Code39("Code 39", 256),
        Image_1D_Code128("Code 128", 512),
        Image_1D_DataBar("DataBar", 1024),
        Image_1D_DataBar_Expanded("DataBar Expanded", 2048),
        Image_QRCode("QR Code", 65536),
        Image_1D_ITF_GTIN_14("ITF GTIN 14", 524288),
        Image_1D_ITF_Variable("ITF Variable", 1048576),
        @Deprecated
        Image_Recognition("Image Recognition", 262144);
        
        public final String label;
        public final int value;

        private ImageSymbology(String label, int value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String getLabel() {
            return this.label;
        }

        /**
         * Sets the bit in i; a bit already set leaves i unchanged, for example 16 | 16 = 16.
         */
        @Override
        public int applyFlags(int i) {
            return i | this.value;
        }
    }

    public enum AudioSymbology implements Symbology {
        /**
         * 16777216 is 1 << 24, above every image bit (the highest is 1048576, 1 << 20), so image
         * and audio choices fit in one mask.
         */
        Audio_Talbemex("Audio Talbemex", 16777216);
        
        public final String label;
        public final int value;

        @Override
        public String getLabel() {
            return this.label;
        }

        @Override
        public int applyFlags(int i) {
            return i | this.value;
        }

        private AudioSymbology(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }

    public enum NoSymbology implements Symbology {
        Undefined("Undefined", 0);
        
        public final String label;
        public final int value;

        private NoSymbology(String label, int value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String getLabel() {
            return this.label;
        }

        @Override
        public int applyFlags(int i) {
            // Adding the value 0 returns i unchanged, so Undefined adds no bit.
            return i + this.value;
        }
    }

    public enum ReadError {
        None,
        Error_No_Valid_Symbology,
        Error_Invalid_Symbology,
        Error_Unsupported_Audio_Format,
        Error_Unsupported_Bitmap_Format,
        Error_Wrong_Format_Specified,
        Error_Unsupported_Read_Type,
        Error_Allocation_Failed,
        Error_Missing_Module,
        @Deprecated
        Error_Missing_Image_Recognition_Server,
        @Deprecated
        Error_Missing_Image_Recognition_Key,
        @Deprecated
        Error_Network,
        Error_Invalid_Image_Region,
        Error_Not_Initialized,
        Error_Internal
    }

    public ReaderBase(int symbologies, Properties properties) {
        Engine engine = Engine.getInstance();
        // started is set only when AppMetrics was obtained, so while getInstance returns null,
        // every new reader tries again.
        if (!engine.started) {
            AppMetrics metrics = AppMetrics.getInstance(SdkInitProvider.getAppContext());
            if (metrics != null) {
                if (metrics.shouldReport("appstart")) {
                    metrics.queueEvent("appstart");
                }
                engine.started = true;
            }
        }
    }

    /**
     * Returns true when mask shares a bit with any constant of the chosen reader type's enum, and
     * the scan stops at the first match. For mask 80, an ImageReader matches UPC A at 16. Mask
     * 16777216 is true only for AudioReader, and mask 0 is false for both.
     */
    public boolean isSupported(int mask, ReaderType readerType) {
        boolean supported = false;
        switch (readerType) {
            case ImageReader: {
                ImageSymbology[] values = ImageSymbology.values();
                int index = 0;
                while (true) {
                    if (index < values.length) {
                        if ((mask & values[index].value) != 0) {
                            supported = true;
                            break;
                        }
                        index++;
                    } else {
                        break;
                    }
                }
                break;
            }
            case AudioReader: {
                AudioSymbology[] values = AudioSymbology.values();
                int index = 0;
                while (true) {
                    if (index < values.length) {
                        if ((mask & values[index].value) != 0) {
                            supported = true;
                            break;
                        }
                        index++;
                    } else {
                        break;
                    }
                }
                break;
            }
        }
        return supported;
    }
}
