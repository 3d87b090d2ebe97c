/*
 * Checks that PlaybackProgress.advanced answers true for a new time, and false for a repeated time
 * or for -1.
 */
package cc.zalverio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaybackProgressTest {
    @Test public void reportsEachDistinctTimeOnceAndNoNegativeTime() {
        PlaybackProgress progress = new PlaybackProgress();
        assertFalse(progress.advanced(-1));
        assertTrue(progress.advanced(0));
        assertFalse(progress.advanced(0));
        assertTrue(progress.advanced(250));
        assertFalse(progress.advanced(250));
    }
}
