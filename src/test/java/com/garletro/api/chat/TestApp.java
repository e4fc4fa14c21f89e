/*
 * Application for the tests that registers a fake current WebView package before any activity is
 * built.
 */
package com.garletro.api.chat;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: the device's WebView package, which Capacitor's Bridge reads
 * at start, and which Robolectric does not report.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Done in onCreate so the package is already set when each test builds MainActivity.
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
