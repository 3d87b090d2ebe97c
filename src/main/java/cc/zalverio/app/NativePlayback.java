/*
 * Shows LibVLC video in a native overlay placed over a WebView. The page drives it through JSON
 * commands, and it answers with 'zalverio-native-playback' CustomEvents on window. Each play
 * stores the page's generation, then builds a new TextureView and MediaPlayer whose callbacks
 * ignore any generation that has since changed. layout() turns page coordinates into WebView
 * pixels, and applyLayout() sizes the overlay and letterboxes the texture by the aspect ratio. A
 * single background thread stops and releases retired players and the engine.
 */
package cc.zalverio.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

final class NativePlayback {
    private final Activity activity;
    private final WebView web;
    private final FrameLayout layer;
    private final ProgressBar loading;
    /**
     * A single thread runs player stops and releases in the order they were queued, away from the
     * calling thread. An engine release queued by release() therefore runs after the player
     * releases queued before it.
     */
    private final ExecutorService retirement = Executors.newSingleThreadExecutor();
    private final View fullscreenButton;
    private LibVLC engine;
    private TextureView texture;
    private MediaPlayer player;
    /**
     * A generation of -1 means no active playback. x, y, width and height are overlay pixels
     * relative to the WebView and start at 1x1.
     */
    private int x, y, width = 1, height = 1, generation = -1;
    private double aspect = 16.0 / 9.0;
    /**
     * pauseRequested remembers a pause asked for by the page or the lifecycle, so that a later
     * Playing event is turned back into a pause.
     */
    private boolean full, visible, foreground = true, pauseRequested;

    NativePlayback(Activity activity, WebView web, FrameLayout root) {
        this.activity = activity;
        this.web = web;
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.BLACK);
        loading = new ProgressBar(activity);
        loading.setIndeterminate(true);
        loading.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(176, 241, 127)));
        loading.setContentDescription("Loading video");
        loading.setVisibility(View.GONE);
        // This converts 48dp to pixels, so a density of 2.0 gives 96 px.
        int controlSize = (int) (activity.getResources().getDisplayMetrics().density * 48f);
        layer.addView(loading, new FrameLayout.LayoutParams(controlSize, controlSize, Gravity.CENTER));
        layer.setOnClickListener(view -> { if (full) closeFullscreen(); });
        layer.setVisibility(View.INVISIBLE);
        // The layer starts at 1x1 and invisible. applyLayout() replaces these params once a layout
        // is known.
        root.addView(layer, new FrameLayout.LayoutParams(1, 1));

        fullscreenButton = new View(activity) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setColor(Color.WHITE);
                strokePaint.setStyle(Paint.Style.STROKE);
                // Every measure scales with the view width. At 96 px the corner points sit at
                // about 26.9 and 69.1 px, each arm is 14.4 px and the stroke is about 4.4 px.
                strokePaint.setStrokeWidth(getWidth() / 22f);
                float left = getWidth() * .28f, right = getWidth() * .72f, arm = getWidth() * .15f;
                // Each of the four corner points gets two arms, one horizontal and one vertical,
                // and both point toward the centre.
                for (int cornerX = 0; cornerX < 2; cornerX++) {
                    for (int cornerY = 0; cornerY < 2; cornerY++) {
                        float cx = cornerX == 0 ? left : right;
                        float cy = cornerY == 0 ? left : right;
                        float horizontal = cornerX == 0 ? arm : -arm;
                        float vertical = cornerY == 0 ? arm : -arm;
                        canvas.drawLine(cx, cy, cx + horizontal, cy, strokePaint);
                        canvas.drawLine(cx, cy, cx, cy + vertical, strokePaint);
                    }
                }
            }
        };
        fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullscreenButton.setAlpha(.5f);
        fullscreenButton.setOnFocusChangeListener((view, focused) -> view.setAlpha(focused ? .75f : .5f));
        fullscreenButton.setContentDescription("Fullscreen");
        fullscreenButton.setFocusable(true);
        int margin = (int) (activity.getResources().getDisplayMetrics().density * 12f);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(controlSize, controlSize, Gravity.BOTTOM | Gravity.RIGHT);
        buttonParams.setMargins(0, 0, margin, margin);
        layer.addView(fullscreenButton, buttonParams);
        fullscreenButton.setOnClickListener(view -> {
            // The button toggles fullscreen locally and then tells the page the new state. It
            // sends type 'fullscreen' with the enabled flag, whereas closeFullscreen() sends
            // 'exitfullscreen'.
            full = !full;
            applyLayout();
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zalverio-native-playback',{detail:{type:'fullscreen',generation:"
                    + generation + ",enabled:" + full + "}}))", null);
        });
    }

    /**
     * Returns "ok", "rejected", "background" or "unavailable". Any unknown action is rejected.
     */
    String command(JSONObject details) {
        String action = details.optString("action");
        // While the activity is in the background, play and resume are refused so that no video
        // starts behind it.
        if (!foreground && ("play".equals(action) || "resume".equals(action))) return "background";
        if ("play".equals(action)) {
            String url = details.optString("url");
            // The generation must be present and non-negative, because -1 marks "no playback".
            if (!validMediaUrl(url) || details.optInt("generation", -1) < 0) return "rejected";
            // Stopping first retires the previous player and texture. stop() sets generation to
            // -1, and the next line then overwrites it.
            stop();
            generation = details.optInt("generation");
            try {
                // The engine is created once and reused for every later play. Only release() drops
                // it.
                if (engine == null) engine = new LibVLC(activity, new ArrayList<>(Arrays.asList("--quiet", "--no-video-title-show")));
                createTexture();
                setLoading(true);
                layout(details); applyLayout();
                // Callbacks compare this captured copy against the field. A later play or stop
                // changes the field, so events from this player then return early.
                int playbackGeneration = generation;
                player = new MediaPlayer(engine);
                IVLCVout output = player.getVLCVout();
                output.setVideoView(texture);
                output.attachViews((sourceView, sourceWidth, sourceHeight, visibleWidth, visibleHeight, sarNumerator, sarDenominator) -> {
                    if (playbackGeneration != generation || sourceWidth <= 0 || sourceHeight <= 0) return;
                    // The visible size is used when known, and the result is multiplied by the
                    // sample aspect ratio. For example, 1440x1080 with SAR 4:3 gives 1.333 × 1.333
                    // ≈ 1.78.
                    aspect = (double) (visibleWidth > 0 ? visibleWidth : sourceWidth) / Math.max(1, visibleHeight > 0 ? visibleHeight : sourceHeight)
                            * (sarNumerator > 0 && sarDenominator > 0 ? (double) sarNumerator / sarDenominator : 1.0);
                    applyLayout();
                });
                PlaybackProgress progress = new PlaybackProgress();
                player.setEventListener(event -> {
                    if (playbackGeneration != generation) return;
                    switch (event.type) {
                        // A pause requested before or during playback is applied as soon as
                        // Playing arrives, and the page is told "pause" instead of "playing".
                        case MediaPlayer.Event.Playing: setLoading(false); if (pauseRequested) { player.pause(); emit("pause", playbackGeneration); } else emit("playing", playbackGeneration); break;
                        // Paused is passed to the page only when a pause was requested.
                        case MediaPlayer.Event.Paused: if (pauseRequested) emit("pause", playbackGeneration); break;
                        case MediaPlayer.Event.Opening: setLoading(true); break;
                        case MediaPlayer.Event.EncounteredError: setLoading(true); emit("error", playbackGeneration); break;
                        case MediaPlayer.Event.EndReached: setLoading(true); emit("ended", playbackGeneration); break;
                        case MediaPlayer.Event.TimeChanged:
                            // PlaybackProgress drops negative and repeated times, so only a new
                            // position produces a timeupdate event.
                            if (progress.advanced(event.getTimeChanged())) emit("timeupdate", playbackGeneration);
                            break;
                        case MediaPlayer.Event.Buffering:
                            // The spinner stays visible while the buffer is below 100 percent.
                            setLoading(event.getBuffering() < 100f);
                            break;
                        default: break;
                    }
                });
                Media media = new Media(engine, Uri.parse(url));
                // Hardware decoding is enabled but not forced.
                media.setHWDecoderEnabled(true, false);
                media.addOption(":network-caching=1000");
                player.setMedia(media);
                // The local media handle is released once it has been handed to the player.
                media.release();
                player.setVolume(details.optBoolean("muted", false) ? 0 : 100);
                player.play();
                return "ok";
            } catch (RuntimeException | LinkageError error) {
                stop();
                return "unavailable";
            }
        }
        if ("loading".equals(action)) {
            // Loading changes are accepted only for the generation that is currently playing.
            if (generation < 0 || details.optInt("generation", -1) != generation) return "rejected";
            setLoading(details.optBoolean("enabled"));
            return "ok";
        }
        if ("stop".equals(action)) { stop(); return "ok"; }
        if ("layout".equals(action)) { layout(details); return "ok"; }
        // Unlike the button, this sets fullscreen without sending an event back to the page.
        if ("fullscreen".equals(action)) { full = details.optBoolean("enabled"); applyLayout(); return "ok"; }
        if ("pause".equals(action)) { pause(); return "ok"; }
        // The engine's Playing then tells the page that playback goes on.
        if ("resume".equals(action) && player != null) { pauseRequested = false; player.play(); return "ok"; }
        return "rejected";
    }

    /**
     * Index 0 puts the texture beneath the spinner and the fullscreen button.
     */
    private void createTexture() {
        texture = new TextureView(activity);
        layer.addView(texture, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        texture.setOnClickListener(view -> { if (full) closeFullscreen(); });
        // The listener captures this texture and ignores layout changes once the texture is
        // replaced or the player is gone. The window size it passes is at least 1x1.
        TextureView currentTexture = texture;
        currentTexture.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (texture != currentTexture || player == null) return;
            player.getVLCVout().setWindowSize(Math.max(1, right - left), Math.max(1, bottom - top));
        });
    }

    /**
     * The spinner is never shown while the activity is in the background.
     */
    private void setLoading(boolean enabled) { loading.setVisibility(enabled && foreground ? View.VISIBLE : View.GONE); }

    /**
     * The page sends CSS coordinates plus its viewport width. For example, a 1080 px WebView with
     * a viewport of 360 gives a scale of 3, so x 20 becomes 60 px and width 400 becomes 1200,
     * clamped to 1080 - 60 = 1020. A missing or invalid viewport leaves the previous layout
     * unchanged.
     */
    private void layout(JSONObject details) {
        double viewport = details.optDouble("viewport", 0);
        if (Double.isNaN(viewport) || Double.isInfinite(viewport) || viewport <= 0) return;
        double scale = web.getWidth() / viewport;
        x = (int) Math.max(0, Math.min(web.getWidth(), details.optDouble("x", 0) * scale));
        y = (int) Math.max(0, Math.min(web.getHeight(), details.optDouble("y", 0) * scale));
        width = (int) Math.max(1, Math.min(web.getWidth() - x, details.optDouble("width", 1) * scale));
        height = (int) Math.max(1, Math.min(web.getHeight() - y, details.optDouble("height", 1) * scale));
        visible = details.optBoolean("visible", false);
        applyLayout();
    }

    /**
     * Fullscreen fills the whole WebView, and the texture is letterboxed inside the container. For
     * a 1000x500 container at 16:9, the height 562 exceeds 500, so the video becomes 888x500.
     */
    private void applyLayout() {
        int containerWidth = full ? web.getWidth() : width;
        int containerHeight = full ? web.getHeight() : height;
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(Math.max(1, containerWidth), Math.max(1, containerHeight));
        containerParams.leftMargin = full ? 0 : x; containerParams.topMargin = full ? 0 : y;
        layer.setLayoutParams(containerParams);
        layer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Flooring the aspect at .01 avoids dividing by zero.
        int videoWidth = containerWidth, videoHeight = (int) (containerWidth / Math.max(.01, aspect));
        if (videoHeight > containerHeight) { videoHeight = containerHeight; videoWidth = (int) (containerHeight * aspect); }
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(Math.max(1, videoWidth), Math.max(1, videoHeight), Gravity.CENTER);
        if (texture != null) texture.setLayoutParams(videoParams);
        fullscreenButton.setContentDescription(full ? "Exit fullscreen" : "Fullscreen");
        // The button is hidden in fullscreen. Tapping the layer or the texture, or calling
        // closeFullscreen(), leaves it.
        fullscreenButton.setVisibility(full ? View.INVISIBLE : View.VISIBLE);
    }

    private void emit(String type, int playbackGeneration) {
        // After stop the generation is negative, so nothing is sent.
        if (playbackGeneration < 0) return;
        // JSONObject.quote makes the type a valid JavaScript string literal.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zalverio-native-playback',{detail:{type:" + JSONObject.quote(type) + ",generation:" + playbackGeneration + "}}))", null);
    }
    /**
     * Returns true only when the inline button has focus on a visible overlay. selectFullscreen()
     * toggles it the same way a tap does.
     */
    boolean fullscreenFocused() { return visible && !full && fullscreenButton.hasFocus(); }
    void selectFullscreen() { fullscreenButton.performClick(); }
    /**
     * The return value tells the caller whether a fullscreen view was actually closed.
     */
    boolean closeFullscreen() { if (!full) return false; full = false; applyLayout(); emit("exitfullscreen", generation); return true; }

    /**
     * The flag is set even before playback reaches Playing, so the Playing handler can pause the
     * player then.
     */
    void pause() { setLoading(false); pauseRequested = true; if (player != null) { if (player.isPlaying()) player.pause(); emit("pause", generation); } }
    void background() { foreground = false; pause(); }
    /**
     * Any pending pause, including one requested by the page, is cleared and playback restarts.
     * The spinner shows until the engine reports progress.
     */
    void foreground() { foreground = true; if (pauseRequested && player != null) { pauseRequested = false; setLoading(true); emit("foreground", generation); player.play(); } }
    void stop() {
        setLoading(false);
        // Setting generation to -1 makes every callback of the old player stale and turns emit()
        // into a no-op.
        generation = -1; full = false; visible = false; pauseRequested = false;
        layer.setVisibility(View.INVISIBLE);
        MediaPlayer current = player;
        if (current != null) {
            // The listener is removed and the views are detached on this thread before hand-off,
            // so the old player sends no more events and does not render into the texture being
            // removed.
            player = null;
            current.setEventListener(null);
            current.getVLCVout().detachViews();
            retirement.execute(() -> {
                try {
                    current.stop();
                } finally {
                    // Release the handle whether stop succeeds or throws.
                    current.release();
                }
            });
        }
        if (texture != null) { layer.removeView(texture); texture = null; }
    }
    void release() {
        stop();
        // The engine release is queued behind any pending player releases. shutdown() lets queued
        // tasks run but accepts no new ones.
        if (engine != null) { LibVLC current = engine; engine = null; retirement.execute(current::release); }
        retirement.shutdown();
    }

    /**
     * MediaUrl decides validity, and play rejects any URL it refuses.
     */
    static boolean validMediaUrl(String value) { return MediaUrl.valid(value); }
}
