/*
 * Turns pinch gestures into camera zoom on the AutoFitTextureView. Each scale step multiplies
 * zoomRatio and clamps it to 1..3. Through the CameraFragment reached from the view's callback, it
 * then moves the zoom seek bar and the view's zoom to the matching progress, and shows the zoom
 * bar briefly when its preference type is 0.
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import android.view.ScaleGestureDetector;
import android.view.View;

import app.prefs.AdPreferences;

public class ZoomScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    public final AutoFitTextureView textureView;

    public ZoomScaleListener(AutoFitTextureView textureView){
        this.textureView = textureView;
    }

    // ジェスチャー検出中イベントの処理

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // Returning true from onScale makes the detector report each factor relative to the
        // previous event, so multiplying builds up the whole pinch; for example 2.5 * 1.4 = 3.5 is
        // clamped to 3.
        textureView.zoomRatio *=  scaleGestureDetector.getScaleFactor();

        if(textureView.zoomRatio>3){
            textureView.zoomRatio = 3;
        }

        if(textureView.zoomRatio<1){
            textureView.zoomRatio = 1;
        }

        if(textureView.callback != null){
            float zoomRatio = textureView.zoomRatio;
            CameraFragment.TextureStateCallback stateCallback = (CameraFragment.TextureStateCallback) textureView.callback;
            // Requires the callback to be a TextureStateCallback; its outer fragment is reached
            // through its fragment field.
            CameraFragment cameraFragment = stateCallback.fragment;

            //ズーム拡張
            if (cameraFragment.textureView != null) {
                // zoom ratio 1..3 maps to progress 0..40
                int progress = (int) ((zoomRatio - 1.0F) / 2.0F * 40.0F);
                // For example zoomRatio 2 gives (2 - 1) / 2 * 40 = 20, and the same progress
                // drives both the seek bar and setZoom.
                cameraFragment.zoomSeekBar.setProgress(progress);
                cameraFragment.textureView.setZoom(progress);
                if (AdPreferences.getZoomBarType(cameraFragment.getActivity()) == 0) {
                    cameraFragment.zoomContainer.setVisibility(View.VISIBLE);
                    // Removing the pending hide first restarts the 4000 ms timer on every step, so
                    // the bar stays visible until the pinch has been idle that long.
                    cameraFragment.mainHandler.removeCallbacks(cameraFragment.hideZoomRunnable);
                    cameraFragment.mainHandler.postDelayed(cameraFragment.hideZoomRunnable, 4000L);
                }
            }
        }

        return true;
    }

    // ジェスチャー検出開始時のイベント処理

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Returning true lets the detector go on delivering onScale events for this gesture.
        return true;
    }

    // ジェスチャー検出終了時のイベント処理
    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }
}
