package c.a.a.b;

import android.graphics.Rect;

import com.google.zxing.ResultPoint;

/**
 * A decoded barcode: its format, its text, the points the decoder located and their bounding box
 * in the CameraView's coordinates.
 */
public class b_2 {

    private final a_2 format;
    private final String text;
    private final ResultPoint[] points;
    private final Rect bounds;

    public b_2(a_2 format, String text, ResultPoint[] points, Rect bounds) {
        this.format = format;
        this.text = text;
        this.points = points;
        this.bounds = bounds;
    }

    /** The format. */
    public a_2 a() {
        return format;
    }

    /** The decoded text. */
    public String b() {
        return text;
    }

    /** The points the decoder located, in preview-frame coordinates; may be null. */
    public ResultPoint[] c() {
        return points;
    }

    /** The bounding box of c() in the CameraView's coordinates; empty when there are no points. */
    public Rect d() {
        return bounds;
    }
}
