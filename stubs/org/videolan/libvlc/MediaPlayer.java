// Stand-in for LibVLC's MediaPlayer: it decodes and draws nothing, and reports only Opening,
// Playing and Paused, on the main thread as the engine does.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102, Buffering = 0x103, Playing = 0x104, Paused = 0x105,
                EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b;
        public final int type;

        Event(int type) { this.type = type; }

        // Nothing is decoded, so no time passes and nothing is buffered.
        public long getTimeChanged() { return 0; }

        public float getBuffering() { return 0f; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IVLCVout output = new IVLCVout() {
        @Override public void setVideoView(TextureView view) {}
        @Override public void attachViews(OnNewVideoLayoutListener listener) {}
        @Override public void detachViews() {}
        @Override public void setWindowSize(int width, int height) {}
    };
    private volatile EventListener listener;
    private volatile boolean playing;

    public MediaPlayer(LibVLC engine) {}

    public IVLCVout getVLCVout() { return output; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    /**
     * The media is dropped here, while LibVLC's player keeps it and plays it on play().
     */
    public void setMedia(Media media) {}

    /**
     * The volume is ignored here, while LibVLC sets the player's audio volume.
     */
    public void setVolume(int volume) {}

    public void play() { report(Event.Opening); report(Event.Playing); }

    public void pause() { playing = false; report(Event.Paused); }

    public void stop() { playing = false; }

    public void release() { playing = false; }

    public boolean isPlaying() { return playing; }

    private void report(int type) {
        main.post(() -> {
            if (type == Event.Playing) playing = true;
            EventListener current = listener;
            if (current != null) current.onEvent(new Event(type));
        });
    }
}
