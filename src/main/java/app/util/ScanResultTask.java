/*
 * Reaches the camera fragment through the texture view's callback, cast to
 * CameraFragment.TextureStateCallback, and updates the gallery button from the fragment's
 * thumbnails.
 */
package app.util;

import android.view.View;

import com.dalvirio.surya.android.simplecamera.gui.high.AutoFitTextureView;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraFragment;

/**
 * Runs on the UI thread once a saved photo is in the media store: the gallery button shows the
 * newest photo, as it does when the camera screen resumes.
 */
public final class ScanResultTask implements Runnable {
    public final AutoFitTextureView view;
    public final String path;

    public ScanResultTask(AutoFitTextureView view, String path) {
        this.view = view;
        this.path = path;
    }

    @Override
    public void run() {
        // A cleared callback means there is no fragment to update, so the task does nothing.
        if (view.callback == null) {
            return;
        }
        CameraFragment fragment = ((CameraFragment.TextureStateCallback) view.callback).fragment;
        int count = fragment.thumbnails.countImages();
        if (count > 0) {
            // count - 1 is the last index, so 5 photos show thumbnail 4. With no photos, the
            // button is left as it was.
            fragment.galleryButton.setImageDrawable(fragment.thumbnails.getThumbnail(count - 1));
            fragment.galleryButton.setVisibility(View.VISIBLE);
        }
    }
}
