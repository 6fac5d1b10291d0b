/*
 * Toggles a PhotoView's zoom on double tap: at minimum scale it animates to maximum scale around
 * the tapped point, and at any other scale it animates back to minimum.
 */
package com.dalvirio.surya.android.simplecamera.gui.gallery;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.chrisbanes.photoview.PhotoView;

//ダブルタップのリスナー
public class PhotoViewDoubleTapListener implements GestureDetector.OnDoubleTapListener{

    public final PhotoView photoView;
    public PhotoViewDoubleTapListener(GalleryDetailFragment.PhotoPagerAdapter adapter, PhotoView photoView){
        this.photoView = photoView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {

        // The comparison is exact, so a scale left by a pinch between the two limits counts as
        // zoomed in, and the next double tap returns to minimum.
        if (photoView.getScale() == photoView.getMinimumScale()) {
            photoView.setScale(photoView.getMaximumScale(), event.getX(), event.getY(), true);
        } else {
            photoView.setScale(photoView.getMinimumScale(), true);
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }
}
