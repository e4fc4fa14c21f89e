/*
 * Drives MainActivity under Robolectric at xxhdpi (density 3) and checks what it passes to the
 * page through the bridge WebView. Each test launches a fresh activity and then feeds it one of
 * these: window insets, display heights, configuration changes, back presses or calls on the
 * SystemBars JavaScript interface. It then reads back either the last script the WebView evaluated
 * or the interface's own answers. Pixel inputs are chosen so that dividing by 3 gives whole dp,
 * which is what the asserted script arguments contain.
 */
package com.garletro.api.chat;

import static android.os.Looper.getMainLooper;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {
    /**
     * Status bar 66 px and navigation bar 132 px, which are 22 dp and 44 dp at density 3.
     */
    private static final Insets BARS = Insets.of(0, 66, 0, 132);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // setup runs create, start, post-create, resume and visible, so the WebView exists and has
        // been told to load its page before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    private MainActivity.SystemBars systemBars() {
        // The same object the activity registered on the WebView under the name SystemBars, so
        // calling it here acts as a call from page script.
        return (MainActivity.SystemBars) shadowOf(webView).getJavascriptInterface("SystemBars");
    }

    private String lastScript() {
        // Scripts are posted to the main looper; without idling first, the one the activity just
        // queued would not yet be recorded by the WebView.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void applyInsets(Insets cutout) {
        // Dispatching at the content view reaches the activity's insets handling as a real window
        // pass would; only system bars and display cutout are set.
        activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), BARS)
            .setInsets(WindowInsets.Type.displayCutout(), cutout).build());
    }

    @Test
    public void startsEdgeToEdgeWithTheBridge() throws Exception {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(R.style.AppTheme_NoActionBarLaunch, info.theme);
        assertEquals(R.drawable.splash, activity.obtainStyledAttributes(info.theme,
            new int[] {android.R.attr.windowBackground}).getResourceId(0, 0));
        assertEquals("Chat", activity.getString(R.string.app_name));

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(systemBars() != null);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        Window window = activity.getWindow();
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            window.getAttributes().layoutInDisplayCutoutMode);
        assertFalse(window.isStatusBarContrastEnforced() || window.isNavigationBarContrastEnforced());
    }

    @Test
    @Config(fontScale = 1.15f)
    public void textZoomFollowsFontScale() {
        // Font scale 1.15 becomes text zoom 115, the scale as a whole percentage.
        assertEquals(115, webView.getSettings().getTextZoom());
    }

    @Test
    public void insetsReachThePageAfterASecondOnChangeAndOnResume() {
        // Evaluating an empty script replaces the last recorded one, so whatever shows up after
        // the one-second wait must have been sent again by the activity itself.
        webView.evaluateJavascript("", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No insets have been dispatched yet, so both values are still zero.
        assertTrue(lastScript().startsWith("window.__applySystemInsets&&window.__applySystemInsets(0, 0);"));

        applyInsets(Insets.NONE);
        // 66 and 132 px divided by density 3.
        assertTrue(lastScript().contains("__applySystemInsets(22, 44)"));
        assertEquals("{\"top\":22,\"bottom\":44}", systemBars().getInsets());

        webView.evaluateJavascript("", null);
        // Clearing the record just before pause and resume shows that resuming alone resends the
        // last insets.
        controller.pause().resume();
        assertTrue(lastScript().contains("__applySystemInsets(22, 44)"));
    }

    @Test
    public void cutoutCountsForTheTopOnly() {
        applyInsets(Insets.NONE);
        // The top takes the larger of bar and cutout: 90 px beats 66 px and gives 30 dp, while the
        // 150 px bottom cutout leaves the bottom at the bar's 44 dp.
        applyInsets(Insets.of(0, 90, 0, 150));
        assertEquals("{\"top\":30,\"bottom\":44}", systemBars().getInsets());
        assertTrue(lastScript().contains("__applySystemInsets(30, 44)"));
    }

    @Test
    public void fontWeightReachesThePageAndUndefinedIsZero() {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // The default configuration carries no weight adjustment, and the page is expected to
        // receive that as 0.
        assertEquals(Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED, config.fontWeightAdjustment);
        assertTrue(lastScript().endsWith("window.__applyFontWeight&&window.__applyFontWeight(0)"));

        config.fontWeightAdjustment = 300;
        // A configuration change can recreate the activity, so the WebView is fetched again from
        // the controller's current instance.
        webView = controller.configurationChange(config).visible().get().getBridge().getWebView();
        assertTrue(lastScript().endsWith("__applyFontWeight(300)"));
    }

    @Test
    public void keyboardFrom120DpCapsTheContentUntilItCloses() {
        applyInsets(Insets.NONE);
        View child = activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        int rootHeight = child.getRootView().getHeight();

        // Hiding 359 px is one short of the 120 dp threshold, so the content keeps MATCH_PARENT.
        setVisibleBottom(child, rootHeight - 359); // 120 dp is 360 px at density 3
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, child.getLayoutParams().height);

        setVisibleBottom(child, rootHeight - 360);
        // At exactly 360 px the content is capped to the visible height, and the bottom inset sent
        // to the page drops to 0 while the top stays 22.
        assertEquals(rootHeight - 360, child.getLayoutParams().height);
        assertTrue(lastScript().contains("__applySystemInsets(22, 0)"));

        // Restoring the full height ends the cap, bringing back MATCH_PARENT and the 44 dp bottom.
        setVisibleBottom(child, rootHeight);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, child.getLayoutParams().height);
        assertTrue(lastScript().contains("__applySystemInsets(22, 44)"));
    }

    private void setVisibleBottom(View child, int bottom) {
        // Lowering the default display's height moves the visible bottom; the global layout
        // dispatch then makes the activity's listener measure again.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(bottom);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void backStaysOnlyWhenThePageAnswersTrue() {
        activity.onBackPressed();
        // The page decides; the script yields false when no handler is defined.
        assertEquals("window.__handleSystemBack?window.__handleSystemBack():false", lastScript());
        // Answering "true" means the page handled back, so the activity stays.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Any answer other than "true", here null, lets the activity finish.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutWebViewFinishes() {
        // With the private bridge field cleared there is no WebView to ask, and back must still
        // finish without failing.
        ReflectionHelpers.setField(activity, "bridge", null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkIconsMakeTheBarsLight() {
        int light = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;
        systemBars().setDarkIcons(true);
        // Masking keeps only the two light-bar flags, so other appearance bits do not affect the
        // check.
        assertEquals(light, activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
        systemBars().setDarkIcons(false);
        assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
    }

    @Test
    public void openExternalStartsAnotherAppAndIgnoresAnUnopenableLink() {
        systemBars().openExternal("https://example.com/a");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
        // Only the new-task bit is compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // From here startActivity throws when no activity resolves the intent, and nothing
        // resolves the second link.
        shadowOf(activity.getApplication()).checkActivities(true);
        systemBars().openExternal("nothing:here");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failure is absorbed: nothing is recorded as started and the activity keeps running.
        assertFalse(activity.isFinishing());
    }
}
