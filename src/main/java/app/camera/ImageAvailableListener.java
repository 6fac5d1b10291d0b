/*
 * Hands each image the ImageReader produces to an ImageSaver, posted to the fragment's background
 * handler with the view's activity, output file and scan listener.
 */
package app.camera;

import android.media.ImageReader;

import app.logging.CallerPosition;
import app.logging.DebugLogger;

import com.dalvirio.surya.android.simplecamera.gui.high.AutoFitTextureView;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraFragment;

import app.billing.DebugLog;

public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

    final public AutoFitTextureView textureView;

    public ImageAvailableListener(final AutoFitTextureView t) {
        super();
        textureView = t;
    }

    @Override
    public final void onImageAvailable(final ImageReader reader) {
        // The image is acquired here on the reader's callback thread, as an argument to the new
        // ImageSaver, and written later on the background handler; debug builds log each call
        // first.
        final AutoFitTextureView view = textureView;
        if (DebugLog.debug) {
            DebugLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
                    "onImageAvailable invoked", DebugLog.tag);
        }
        ((CameraFragment.TextureStateCallback) view.callback).fragment.backgroundHandler.post(
                new AutoFitTextureView.ImageSaver(view.activity, reader.acquireNextImage(), view.outputFile, view.scanListener)
        );
    }
}
