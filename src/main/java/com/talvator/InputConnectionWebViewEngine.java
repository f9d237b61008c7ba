package com.talvator;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The input connection web view engine.
 */
public final class InputConnectionWebViewEngine
        extends SystemWebViewEngine {

    /**
     * Initializes a new instance of the {@link InputConnectionWebViewEngine} class.
     *
     * @param context The context.
     * @param preferences The preferences.
     */
    public InputConnectionWebViewEngine(Context context, CordovaPreferences preferences) {
        // This constructor builds an InputConnectionWebView itself. The other constructors use the
        // given view as is, so wrapping only happens if that view is already an
        // InputConnectionWebView.
        this(new InputConnectionWebView(context), preferences);
    }

    /**
     * Initializes a new instance of the {@link InputConnectionWebViewEngine} class.
     *
     * @param webView The web view.
     */
    public InputConnectionWebViewEngine(SystemWebView webView) {
        // Passes the view straight to the base engine. No preferences are supplied here.
        super(webView);
    }

    /**
     * Initializes a new instance of the {@link InputConnectionWebViewEngine} class.
     *
     * @param webView The web view.
     * @param preferences The preferences.
     */
    public InputConnectionWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);
    }
}
