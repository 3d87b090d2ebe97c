// Stand-in for LibVLC's video output: it draws nothing.
package org.videolan.libvlc.interfaces;

import android.view.TextureView;

/**
 * LibVLC's real interface declares more methods than these four.
 */
public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(TextureView view);

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    void setWindowSize(int width, int height);
}
