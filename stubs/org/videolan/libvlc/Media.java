// Stand-in for LibVLC's Media: it decodes and draws nothing.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public Media(LibVLC engine, Uri uri) {}

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    /**
     * Dropped here. LibVLC applies the option to the media.
     */
    public void addOption(String option) {}

    public void release() {}
}
