/*
 * Checks MediaUrl.valid against URLs it must accept and refuse, under Robolectric because valid
 * parses with android.net.Uri.
 */
package cc.zalverio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaUrlTest {
    @Test public void acceptsOnlyAbsoluteHttpUrlsWithAHost() {
        assertTrue(MediaUrl.valid("http://example.com/a.mp4"));
        assertTrue(MediaUrl.valid("HTTPS://example.com:8443/live.m3u8?x=1"));
        // Refused cases cover relative paths, an empty host, a scheme with no authority, local and
        // script schemes, and a non-http streaming scheme.
        for (String refused : new String[] {null, "", "/video.mp4", "video.mp4", "http:///video.mp4", "https:video.mp4",
                "file:///sdcard/a.mp4", "content://media/1", "javascript:alert(1)", "data:video/mp4;base64,AA", "rtsp://example.com/a"}) {
            assertFalse(refused, MediaUrl.valid(refused));
        }
    }
}
