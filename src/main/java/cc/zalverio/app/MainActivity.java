/*
 * Hosts a page loaded from the app's assets in a full-size WebView and lets its script drive
 * native playback through a bridge named ZalverioNativePlayback, whose command takes a JSON string
 * and returns NativePlayback's string reply. Activity lifecycle and key input go to the same
 * NativePlayback: pausing backgrounds it, resuming foregrounds it, destroying releases it, and
 * Back or select act on fullscreen first.
 */
package cc.zalverio.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Created in onCreate before the bridge is added and the page is loaded, and used only on the
     * UI thread.
     */
    private NativePlayback playback;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        playback = new NativePlayback(this, web, root);
        web.addJavascriptInterface(new Bridge(), "ZalverioNativePlayback");
        setContentView(root);
        web.loadUrl("file:///android_asset/index.html");
    }

    final class Bridge {
        @JavascriptInterface public String command(String json) {
            // Bridge calls arrive on a WebView thread, and NativePlayback lives on the UI thread,
            // so the call waits there for its answer.
            FutureTask<String> task = new FutureTask<>(() -> {
                try {
                    return playback.command(new JSONObject(json));
                } catch (JSONException error) {
                    return "rejected";
                }
            });
            runOnUiThread(task);
            try {
                // get() blocks the bridge thread until the UI thread has run the task; an
                // exception thrown by playback.command arrives as ExecutionException and becomes
                // unavailable.
                return task.get();
            } catch (InterruptedException | ExecutionException error) {
                return "unavailable";
            }
        }
    }

    @Override protected void onPause() { super.onPause(); playback.background(); }

    @Override protected void onResume() { super.onResume(); playback.foreground(); }

    @Override protected void onDestroy() { playback.release(); super.onDestroy(); }

    /**
     * When closeFullscreen returns true, Back goes no further; otherwise the default runs and the
     * activity can finish.
     */
    @Override public void onBackPressed() { if (!playback.closeFullscreen()) super.onBackPressed(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // The focused fullscreen button takes select before the views do, once per press.
        if ((key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) && playback.fullscreenFocused()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) playback.selectFullscreen();
            // Up and repeat events are consumed too, so the views never see this press.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
