/*
 * Two independent static helpers: one hands a single path to MediaScannerConnection, the other
 * shows a Toast.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.widget.Toast;

/** Adds saved photos to the media store, and shows short messages to the user. */
public final class MediaScanner {
    private MediaScanner() {
    }

    /** Scans one file (its MIME type guessed from the name); the listener, if any, gets the result. */
    public static void scanFile(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        // Passing null MIME types lets the scanner infer the type from the file extension; a null
        // listener means no completion callback.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, listener);
    }

    /** Shows the text in a short toast. */
    public static void showMessage(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
