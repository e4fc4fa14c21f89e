/*
 * Hosts a Capacitor WebView drawn edge to edge and keeps the page told about the system-bar
 * insets, the keyboard state and the system font-weight setting. The insets listener stores the
 * top and bottom insets in CSS pixels. `refreshKeyboard` measures the visible frame on each layout
 * pass and at the start and end of IME animations, caps the content root's height while the
 * keyboard is open, and calls `dispatchLayout` when something changed. `dispatchLayout` posts a
 * script that calls optional page hooks. `SystemBars` lets the page read the insets, switch bar
 * icon colours and open links outside the app, and back presses go to a page hook first.
 */
package com.garletro.api.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.List;

public class MainActivity extends BridgeActivity {

    /**
     * Both values are CSS pixels set by the insets listener. The top value includes any display
     * cutout, while the bottom one counts only the system bars.
     */
    private int safeTop = 0;
    private int safeBottom = 0;
    // Distance from the bottom of the WebView to the bottom of the visible
    // viewport, in CSS pixels. When the keyboard is closed this equals the
    // navigation-bar height; when the keyboard is open it is 0 because the
    // WebView already ends above the keyboard.
    private int pageSafeBottom = 0;
    /**
     * Last height written to the content root: either `visibleRect.bottom` in device pixels or
     * MATCH_PARENT (-1). Starting at 0 means the first refresh always applies a height.
     */
    private int usableHeightPrevious = 0;
    private View contentChild;
    private FrameLayout.LayoutParams contentChildParams;
    /**
     * This one rectangle is reused on every `refreshKeyboard` call.
     */
    private final Rect visibleRect = new Rect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // With decor fitting off, the content draws behind the status and navigation bars, so the
        // page needs the insets to pad itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Lets content extend into the cutout on the short edges, which is why `safeTop` adds
            // cutout insets.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
            webView.addJavascriptInterface(new SystemBars(), "SystemBars");
            // Text zoom follows the system font scale, so a fontScale of 1.15 becomes 115.
            webView.getSettings().setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));
            // Re-send the measured insets once after a short delay.
            webView.postDelayed(this::dispatchLayout, 1_000);
        }

        FrameLayout androidContent = window.getDecorView().findViewById(android.R.id.content);
        contentChild = androidContent.getChildAt(0);
        if (contentChild != null) {
            contentChildParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
            // Fires on every layout pass. `refreshKeyboard` returns early when nothing changed, so
            // the `requestLayout` it triggers does not loop.
            contentChild.getViewTreeObserver().addOnGlobalLayoutListener(this::refreshKeyboard);
        }

        ViewCompat.setOnApplyWindowInsetsListener(androidContent, (view, insets) -> {
            // A cutout taller than the status bar raises the top inset, but the cutout is ignored
            // for the bottom.
            Insets barsAndCutout = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            safeTop = toCssPixels(barsAndCutout.top);
            safeBottom = toCssPixels(systemBars.bottom);
            refreshKeyboard();
            // refreshKeyboard() sends only a changed bottom, so a changed top is sent here.
            dispatchLayout();
            // Hands the insets to the view's own handling and returns them unconsumed.
            view.onApplyWindowInsets(insets.toWindowInsets());
            return insets;
        });

        ViewCompat.setWindowInsetsAnimationCallback(
            androidContent.getRootView(),
            new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {
                @Override
                public WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat animation, WindowInsetsAnimationCompat.BoundsCompat bounds) {
                    refreshKeyboard();
                    return super.onStart(animation, bounds);
                }

                @Override
                public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
                    return insets;
                }

                @Override
                public void onEnd(WindowInsetsAnimationCompat animation) {
                    super.onEnd(animation);
                    refreshKeyboard();
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshKeyboard();
        dispatchLayout();
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // Delegate back navigation to the web layer; fall back to the default
        // behaviour when the page does not report it as handled.
        webView.evaluateJavascript(
            "window.__handleSystemBack?window.__handleSystemBack():false",
            value -> {
                // The value arrives as a JSON string, so only the literal "true" counts as
                // handled. "false" exits, which includes the case where the hook is missing.
                if (!"true".equals(value)) runOnUiThread(this::exitApp);
            });
    }

    private void exitApp() {
        // Calls the superclass directly; calling `onBackPressed` here would re-enter the
        // JavaScript delegation.
        super.onBackPressed();
    }

    private int toCssPixels(int pixels) {
        float density = getResources().getDisplayMetrics().density;
        // Converts device pixels to CSS pixels; for example, 63 px at density 2.625 gives 24.
        return Math.round(pixels / density);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Caps the Capacitor content root to the visible frame while the keyboard is open.
     * The keyboard state comes from the concrete visible rectangle, whereas
     * animation callbacks only refresh the same measurements while the IME moves.
     */
    private void refreshKeyboard() {
        if (contentChild == null || contentChildParams == null) return;

        contentChild.getWindowVisibleDisplayFrame(visibleRect);
        int rootHeight = contentChild.getRootView().getHeight();
        // When the keyboard is closed, this gap is just the navigation bar height or 0.
        int keyboardHeight = Math.max(0, rootHeight - visibleRect.bottom);
        // The 120 dp threshold (315 px at density 2.625) keeps a navigation-bar gap from counting
        // as an open keyboard.
        boolean keyboardOpen = keyboardHeight >= dpToPx(120);
        // MATCH_PARENT restores the full height when the keyboard closes instead of keeping the
        // last capped value.
        int usableHeight = keyboardOpen ? visibleRect.bottom : FrameLayout.LayoutParams.MATCH_PARENT;
        int nextPageSafeBottom = keyboardOpen ? 0 : safeBottom;

        // Skips the relayout and the page update when neither the height nor the bottom inset
        // changed.
        if (usableHeight == usableHeightPrevious && nextPageSafeBottom == pageSafeBottom) return;
        usableHeightPrevious = usableHeight;
        pageSafeBottom = nextPageSafeBottom;
        contentChildParams.height = usableHeight;
        contentChild.requestLayout();
        dispatchLayout();
    }

    private void dispatchLayout() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) return;

        // `fontWeightAdjustment` exists only from API 31, so older releases report 0.
        int fontWeightAdjustment = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? getResources().getConfiguration().fontWeightAdjustment
            : 0;
        // An undefined font weight adjustment is sent to the page as 0.
        if (fontWeightAdjustment == Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED) {
            fontWeightAdjustment = 0;
        }

        String script =
            "window.__applySystemInsets&&window.__applySystemInsets(" +
            safeTop + ", " +
            pageSafeBottom +
            ");" +
            "window.__applyFontWeight&&window.__applyFontWeight(" +
            fontWeightAdjustment +
            ")";

        // Posting runs the script on the WebView's thread after pending work, whichever thread or
        // callback called `dispatchLayout`.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void applyIconTheme(boolean darkIcons) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(darkIcons);
        controller.setAppearanceLightNavigationBars(darkIcons);
    }

    /**
     * Exposed to page JavaScript as `window.SystemBars`. Bridge methods run on a WebView
     * background thread, so UI changes are moved onto the UI thread.
     */
    public class SystemBars {
        @JavascriptInterface
        public String getInsets() {
            // Builds JSON by hand, for example {"top":24,"bottom":48}, with the bottom value 0
            // while the keyboard is open.
            return "{\"top\":" + safeTop + ",\"bottom\":" + pageSafeBottom + "}";
        }

        @JavascriptInterface
        public void setDarkIcons(boolean darkIcons) {
            // A true value gives dark icons on both the status and navigation bars, for light
            // backgrounds.
            runOnUiThread(() -> applyIconTheme(darkIcons));
        }

        @JavascriptInterface
        public void openExternal(String url) {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK starts the viewer in its own task, separate from this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {
                    // Unsupported links are silently ignored; the WebView
                    // remains usable and no external app is launched.
                }
            });
        }
    }
}
