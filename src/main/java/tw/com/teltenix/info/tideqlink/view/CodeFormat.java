package tw.com.teltenix.info.tideqlink.view;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * A barcode format the camera can decode, one per ZXing BarcodeFormat and named as ZXing names it.
 */
public class CodeFormat {

    /** Every format, in ZXing's order, for lookups; ALL may lose entries, this never does. */
    private static final List<CodeFormat> known = new ArrayList<CodeFormat>();

    static {
        for (BarcodeFormat format : BarcodeFormat.values()) {
            known.add(new CodeFormat(format.ordinal(), format.name()));
        }
    }

    /** Every format; callers may remove from it (Main drops UPC_EAN_EXTENSION). */
    public static final List<CodeFormat> ALL = new ArrayList<CodeFormat>(known);

    /** QR_CODE: always decoded besides the user's choice, offered no checkbox. */
    public static final CodeFormat QR_CODE = forName(BarcodeFormat.QR_CODE.name());

    /** UPC_EAN_EXTENSION: never decoded on its own, left out by default. */
    public static final CodeFormat UPC_EAN_EXTENSION = forName(BarcodeFormat.UPC_EAN_EXTENSION.name());

    /** EAN_13: always decoded besides the user's choice, offered no checkbox. */
    public static final CodeFormat EAN_13 = forName(BarcodeFormat.EAN_13.name());

    /** CODE_128: always decoded besides the user's choice, offered no checkbox. */
    public static final CodeFormat CODE_128 = forName(BarcodeFormat.CODE_128.name());

    private final int id;
    private final String name;

    private CodeFormat(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The format named name (as getName() spells it), or null when there is none. */
    public static CodeFormat forName(String name) {
        for (CodeFormat format : known) {
            if (format.name.equals(name)) {
                return format;
            }
        }
        return null;
    }

    /** The format's id. */
    public int getId() {
        return id;
    }

    /** The format's name as ZXing spells it, e.g. "QR_CODE". */
    public String getName() {
        return name;
    }
}
