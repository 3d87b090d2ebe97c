package cc.zalverio.app;

import android.net.Uri;

final class MediaUrl {
    /**
     * Only absolute http(s) URLs with a host are accepted: the page is web content and may not
     * make the player open local files or other schemes.
     */
    static boolean valid(String value) {
        if (value == null || value.isEmpty()) return false;
        // Uri.parse does not validate. "https:video.mp4" gets a scheme but no host, so the host
        // check refuses it.
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && host != null && !host.isEmpty();
    }
}
