// Stand-in for LibVLC (org.videolan.android:libvlc-all), which needs Android native libraries: it
// decodes and draws nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    /**
     * The options are ignored here. LibVLC applies them.
     */
    public LibVLC(Context context, ArrayList<String> options) {}

    public void release() {}
}
