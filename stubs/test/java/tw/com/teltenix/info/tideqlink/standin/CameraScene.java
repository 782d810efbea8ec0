package tw.com.teltenix.info.tideqlink.standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.util.ReflectionHelpers;

import tw.com.teltenix.info.tideqlink.view.CameraView;

/**
 * Stand-in for the scene in front of the phone's back camera: it holds a printed barcode up to the
 * preview. ZXing draws the code, black on white, into the luminance plane of an NV21 frame of the
 * preview's size, and the camera hands that frame to the preview callback that the app set.
 */
public class CameraScene {
    public static void show(CameraView view, String text, BarcodeFormat format) throws WriterException {
        Camera camera = ReflectionHelpers.getField(view, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new MultiFormatWriter().encode(text, format,
                format == BarcodeFormat.QR_CODE ? side : size.width * 3 / 4, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean black = x >= left && y >= top && x - left < code.getWidth()
                        && y - top < code.getHeight() && code.get(x - left, y - top);
                frame[y * size.width + x] = (byte) (black ? 0x00 : 0xff);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
