package c.a.a.b;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * A barcode format the camera can decode, one per ZXing BarcodeFormat and named as ZXing names it.
 */
public class a_2 {

    /** Every format, in ZXing's order, for lookups; u may lose entries, this never does. */
    private static final List<a_2> all = new ArrayList<a_2>();

    static {
        for (BarcodeFormat format : BarcodeFormat.values()) {
            all.add(new a_2(format.ordinal(), format.name()));
        }
    }

    /** Every format; callers may remove from it (Main drops e). */
    public static final List<a_2> u = new ArrayList<a_2>(all);

    /** QR_CODE: always decoded besides the user's choice, offered no checkbox. */
    public static final a_2 b = a(BarcodeFormat.QR_CODE.name());

    /** UPC_EAN_EXTENSION: never decoded on its own, left out by default. */
    public static final a_2 e = a(BarcodeFormat.UPC_EAN_EXTENSION.name());

    /** EAN_13: always decoded besides the user's choice, offered no checkbox. */
    public static final a_2 h = a(BarcodeFormat.EAN_13.name());

    /** CODE_128: always decoded besides the user's choice, offered no checkbox. */
    public static final a_2 f = a(BarcodeFormat.CODE_128.name());

    private final int id;
    private final String name;

    private a_2(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The format named name (as b() spells it), or null when there is none. */
    public static a_2 a(String name) {
        for (a_2 format : all) {
            if (format.name.equals(name)) {
                return format;
            }
        }
        return null;
    }

    /** The format's id. */
    public int a() {
        return id;
    }

    /** The format's name as ZXing spells it, e.g. "QR_CODE". */
    public String b() {
        return name;
    }
}
