/*
 * Remembers the last playback time and reports only new, non-negative values.
 */
package cc.zalverio.app;

final class PlaybackProgress {
    private long last = -1;

    boolean advanced(long timeMs) {
        if (timeMs < 0 || timeMs == last) return false;
        last = timeMs;
        return true;
    }
}
