package tw.com.teltenix.info.tideqlink.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the back camera's preview and decodes its frames with ZXing, limited to the set formats.
 * Each result goes to the result handler on the main thread; decoding then waits for
 * resumeCameraPreview. Frames are decoded on the thread that delivers them (the main looper, as
 * the camera is opened there), so no state here is shared between threads.
 */
public class CameraView extends FrameLayout {

    /** Receives each decoded barcode on the main thread. */
    public interface ResultListener {
        void onResult(Barcode result);
    }

    private static final String TAG = "CameraView";

    private final SurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();

    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private boolean surfaceReady;
    private boolean autoFocus;
    private boolean flash;

    private Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
    private ResultListener resultHandler;
    // true from a result until resumeCameraPreview: frames are ignored meanwhile
    private boolean waiting;

    public CameraView(Context context) {
        super(context);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                // The preview may already run without a surface; restart it on this one.
                if (camera != null) {
                    camera.stopPreview();
                    startPreview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                if (camera != null) {
                    camera.stopPreview();
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Opens the back camera and starts the preview and decoding; does nothing when open. */
    public void startCamera() {
        if (camera != null) {
            return;
        }

        camera = Camera.open();
        waiting = false;
        flash = false;

        Camera.Parameters parameters = camera.getParameters();
        applyFocus(parameters);
        camera.setParameters(parameters);

        Camera.Size size = parameters.getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;

        // The app is portrait and back cameras are mounted landscape.
        camera.setDisplayOrientation(90);

        startPreview();
    }

    /** Stops the preview and releases the camera; safe when not started. */
    public void stopCamera() {
        if (camera == null) {
            return;
        }

        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        flash = false;
    }

    /** Uses continuous focus when true and the camera supports it, now and on each open. */
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;

        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            applyFocus(parameters);
            camera.setParameters(parameters);
        }
    }

    /** Switches the torch on or off; does nothing while the camera is closed. */
    public void toggleFlash() {
        if (camera == null) {
            return;
        }

        flash = !flash;

        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /** True while the torch is on. */
    public boolean getFlash() {
        return flash;
    }

    /** Limits decoding to these formats; an empty list decodes nothing. */
    public void setFormats(List<CodeFormat> formats) {
        Set<BarcodeFormat> set = EnumSet.noneOf(BarcodeFormat.class);
        for (CodeFormat format : formats) {
            set.add(BarcodeFormat.valueOf(format.getName()));
        }
        this.formats = set;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, set);
        reader.setHints(hints);
    }

    /** Sets who receives results; null detaches, and no frame is decoded while detached. */
    public void setResultHandler(ResultListener resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Sets the result handler and lets decoding continue after a result. */
    public void resumeCameraPreview(ResultListener resultHandler) {
        this.resultHandler = resultHandler;
        waiting = false;
    }

    private void applyFocus(Camera.Parameters parameters) {
        String mode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
        List<String> supported = parameters.getSupportedFocusModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFocusMode(mode);
        }
    }

    /** Attaches the surface when it exists and starts the preview with the frame callback. */
    private void startPreview() {
        if (surfaceReady) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "setPreviewDisplay", e);
            }
        }

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                onFrame(data);
            }
        });
        camera.startPreview();
    }

    private void onFrame(byte[] data) {
        if (resultHandler == null || waiting) {
            return;
        }

        Result result = decode(reader, formats, data, previewWidth, previewHeight);
        if (result == null) {
            return;
        }

        waiting = true;

        final Barcode scan = new Barcode(
                CodeFormat.forName(result.getBarcodeFormat().name()),
                result.getText(),
                result.getResultPoints(),
                toViewRect(result.getResultPoints(), previewWidth, previewHeight, getWidth(), getHeight()));

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Detached meanwhile: drop the result and decode again once a handler is set.
                if (resultHandler == null) {
                    waiting = false;
                    return;
                }
                resultHandler.onResult(scan);
            }
        });
    }

    /**
     * Decodes the Y plane of an NV21 frame with reader (its hints already limited to formats).
     * Returns null when nothing of formats is found.
     */
    static Result decode(MultiFormatReader reader, Set<BarcodeFormat> formats, byte[] data, int width, int height) {
        if (formats.isEmpty()) {
            return null;
        }

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // ZXing falls back to every reader when no requested format has one (e.g. only
            // UPC_EAN_EXTENSION), so check the format.
            return formats.contains(result.getBarcodeFormat()) ? result : null;
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Bounding box of points, mapped from the landscape frame to this portrait view. The preview
     * is shown turned 90 degrees clockwise (setDisplayOrientation(90)) and stretched over the view,
     * so frame point (x, y) lands at ((frameHeight - y) * viewWidth / frameHeight,
     * x * viewHeight / frameWidth).
     */
    static Rect toViewRect(ResultPoint[] points, int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
        if (points == null || points.length == 0) {
            return new Rect();
        }

        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            float x = (frameHeight - point.getY()) * viewWidth / frameHeight;
            float y = point.getX() * viewHeight / frameWidth;
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y);
        }
        return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }
}
