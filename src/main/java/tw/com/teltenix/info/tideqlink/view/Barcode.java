package tw.com.teltenix.info.tideqlink.view;

import android.graphics.Rect;

import com.google.zxing.ResultPoint;

/**
 * A decoded barcode: its format, its text, the points the decoder located and their bounding box
 * in the CameraView's coordinates.
 */
public class Barcode {

    private final CodeFormat format;
    private final String text;
    private final ResultPoint[] points;
    private final Rect bounds;

    public Barcode(CodeFormat format, String text, ResultPoint[] points, Rect bounds) {
        this.format = format;
        this.text = text;
        this.points = points;
        this.bounds = bounds;
    }

    /** The format. */
    public CodeFormat getFormat() {
        return format;
    }

    /** The decoded text. */
    public String getText() {
        return text;
    }

    /** The points the decoder located, in preview-frame coordinates; may be null. */
    public ResultPoint[] getPoints() {
        return points;
    }

    /** The bounding box of getPoints() in the CameraView's coordinates; empty when there are no points. */
    public Rect getBounds() {
        return bounds;
    }
}
