/*
 * Drives MainActivity under Robolectric through the bridge object the page would call, passing
 * JSON strings to command and checking its string answers, the layer NativePlayback adds beside
 * the WebView, and the last script evaluated in the WebView. Each test builds a fresh activity in
 * start. The stub MediaPlayer posts its events to the main looper, so messages to the page appear
 * only after idle runs them. The generation given to play tags each message and is checked by
 * later loading commands.
 */
package cc.zalverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * With viewport 400 against the WebView's width of 1200 the scale is 3, so this box maps to
     * left 30, top 60, width 300 and height 150.
     */
    private static final String BOX = "\"viewport\":400,\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"visible\":true";
    private ActivityController<MainActivity> controller;
    private WebView web;
    private ViewGroup layer;
    private MainActivity.Bridge bridge;

    @Before public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        // The WebView is root's first child and the player's layer is its second.
        layer = (ViewGroup) root.getChildAt(1);
        // The WebView's renderer is absent here, so it is given a screen's size by hand.
        ReflectionHelpers.setField(web, "mRight", 1200);
        ReflectionHelpers.setField(web, "mBottom", 700);
        // The test thread is the main thread, so runOnUiThread inside command runs the task at
        // once and get() does not block.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ZalverioNativePlayback");
    }

    private String play(int generation) {
        return bridge.command("{\"action\":\"play\",\"url\":\"https://example.com/a.m3u8\",\"generation\":" + generation + "," + BOX + "}");
    }

    /**
     * Runs what is posted to the main looper, including the stub player's Opening, Playing and
     * Paused events.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Gives only the last evaluated script, so each check sees the latest message sent to the
     * page.
     */
    private String told() { return shadowOf(web).getLastEvaluatedJavascript(); }

    private View child(Class<?> type) {
        for (int i = 0; i < layer.getChildCount(); i++) if (type.isInstance(layer.getChildAt(i))) return layer.getChildAt(i);
        return null;
    }

    @Test public void playStartsTheEngineAndTellsThePage() {
        assertEquals("ok", play(3));
        // play answers before any event is delivered, so the page has been told nothing yet.
        assertNull(told());
        idle();
        assertTrue(told(), told().contains("{type:\"playing\",generation:3}"));
        assertEquals(View.VISIBLE, layer.getVisibility());
    }

    @Test public void playRefusesBadUrlsGenerationsAndJson() {
        assertEquals("rejected", bridge.command("{\"action\":\"play\",\"url\":\"file:///sdcard/a.mp4\",\"generation\":1}"));
        assertEquals("rejected", bridge.command("{\"action\":\"play\",\"url\":\"https://example.com/a.mp4\",\"generation\":-1}"));
        // Truncated JSON fails to parse and Bridge turns that into rejected; none of the three
        // commands creates a TextureView.
        assertEquals("rejected", bridge.command("{\"action\":\"play\""));
        assertNull(child(TextureView.class));
    }

    @Test public void layoutScalesPageCoordinatesAndClipsToTheWebView() {
        play(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer.getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(60, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(150, params.height);
        // The box runs past the right edge, so it is cut at the WebView's width.
        assertEquals("ok", bridge.command("{\"action\":\"layout\",\"viewport\":400,\"x\":350,\"y\":0,\"width\":100,\"height\":50,\"visible\":true}"));
        params = (FrameLayout.LayoutParams) layer.getLayoutParams();
        // x 350 times 3 gives 1050, leaving 150 of the 1200 pixel width, so the scaled width of
        // 300 is cut to 150.
        assertEquals(1050, params.leftMargin);
        assertEquals(150, params.width);
        for (String viewport : new String[] {"0", "-400", "\"NaN\"", "\"Infinity\""}) {
            // Each bad viewport leaves the last layout and the visibility alone, even with visible
            // false.
            bridge.command("{\"action\":\"layout\",\"viewport\":" + viewport + ",\"x\":0,\"width\":10,\"visible\":false}");
            assertEquals(1050, ((FrameLayout.LayoutParams) layer.getLayoutParams()).leftMargin);
            assertEquals(View.VISIBLE, layer.getVisibility());
        }
    }

    @Test public void fullscreenButtonSelectEntersAndBackLeaves() {
        play(2);
        idle();
        ArrayList<View> found = new ArrayList<>();
        layer.findViewsWithText(found, "Fullscreen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(found.get(0).requestFocus());
        // Down triggers the focused button and up is consumed too, so one press enters fullscreen
        // once.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(told(), told().contains("type:'fullscreen',generation:2,enabled:true"));
        // Fullscreen gives the layer the WebView's whole 1200 by 700 size.
        assertEquals(1200, layer.getLayoutParams().width);
        assertEquals(700, layer.getLayoutParams().height);
        controller.get().onBackPressed();
        assertTrue(told(), told().contains("{type:\"exitfullscreen\",generation:2}"));
        // Leaving fullscreen restores the scaled width of 300.
        assertEquals(300, layer.getLayoutParams().width);
        assertTrue(!controller.get().isFinishing());
        // Out of fullscreen, Back does its default.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void spinnerFollowsTheEngineAndTheLiveGeneration() {
        play(4);
        View spinner = child(ProgressBar.class);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idle();
        // The delivered Playing event hides the spinner.
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("ok", bridge.command("{\"action\":\"loading\",\"generation\":4,\"enabled\":true}"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Generation 3 is not the live generation 4, so the command is rejected and the spinner
        // stays visible.
        assertEquals("rejected", bridge.command("{\"action\":\"loading\",\"generation\":3,\"enabled\":false}"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test public void stopHidesTheLayerAndDropsTheOldPlayersEvents() {
        play(5);
        assertEquals("ok", bridge.command("{\"action\":\"stop\"}"));
        idle();
        // The stub still posts Opening and Playing for the stopped player, yet the page is told
        // nothing.
        assertNull(told());
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertNull(child(TextureView.class));
        assertEquals("rejected", bridge.command("{\"action\":\"loading\",\"generation\":5,\"enabled\":true}"));
    }

    @Test public void pagePausesBeforePlayingAndResumes() {
        // With nothing played yet, resume is rejected.
        assertEquals("rejected", bridge.command("{\"action\":\"resume\"}"));
        play(8);
        assertEquals("ok", bridge.command("{\"action\":\"pause\"}"));
        idle();
        // Opening, Playing and Paused run in posting order, so pause is the last script.
        assertTrue(told(), told().contains("{type:\"pause\",generation:8}"));
        assertEquals("ok", bridge.command("{\"action\":\"resume\"}"));
        idle();
        assertTrue(told(), told().contains("{type:\"playing\",generation:8}"));
    }

    @Test public void leavingPausesAndRefusesPlayComingBackResumes() {
        play(6);
        idle();
        controller.pause();
        assertTrue(told(), told().contains("{type:\"pause\",generation:6}"));
        // While backgrounded, play and resume answer background instead of acting.
        assertEquals("background", play(7));
        assertEquals("background", bridge.command("{\"action\":\"resume\"}"));
        controller.resume();
        // Coming back tells the page foreground for the current generation before the resumed
        // player reports playing.
        assertTrue(told(), told().contains("{type:\"foreground\",generation:6}"));
        idle();
        assertTrue(told(), told().contains("{type:\"playing\",generation:6}"));
        controller.pause().stop().destroy();
        // Destroying the activity leaves the layer invisible.
        assertEquals(View.INVISIBLE, layer.getVisibility());
    }
}
