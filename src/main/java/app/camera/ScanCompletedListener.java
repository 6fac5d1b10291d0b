/*
 * Passes a finished media scan to the UI thread as a ScanResultTask carrying the view and the
 * scanned file path; the content Uri is not passed on.
 */
package app.camera;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.dalvirio.surya.android.simplecamera.gui.high.AutoFitTextureView;

import app.util.ScanResultTask;

public final class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

    final public AutoFitTextureView textureView;

    public ScanCompletedListener(final AutoFitTextureView t) {
        super();
        textureView = t;
    }

    @Override
    public final void onScanCompleted(final String path, final Uri uri) {
        final AutoFitTextureView v = textureView;
        // The scan callback may arrive off the main thread, so the task is posted with
        // runOnUiThread.
        v.activity.runOnUiThread(new ScanResultTask(v, path));
    }
}
