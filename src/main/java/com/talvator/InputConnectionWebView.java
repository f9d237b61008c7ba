package com.talvator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.talvator.common.CompositionInferringInputConnection;

import org.apache.cordova.engine.SystemWebView;

/**
 * The {@link SystemWebView} implementation, which wraps the input connection.
 */
public final class InputConnectionWebView extends SystemWebView{

    /**
     * Initializes a new instance of the {@link InputConnectionWebView} class.
     *
     * @param context The context.
     */
    public InputConnectionWebView(Context context) {
        super(context);
    }

    /**
     * Initializes a new instance of the {@link InputConnectionWebView} class.
     *
     * @param context The context.
     * @param attrs The attributes.
     */
    public InputConnectionWebView(Context context, AttributeSet attrs) { super(context, attrs);
    }

    /**
     * Every IME connection is wrapped so composing-text calls go through composition inference
     * before reaching the web view.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection result = super.onCreateInputConnection(outAttrs);
        // When the base view has no input connection, null is returned rather than wrapping it, so
        // the IME still sees no connection.
        if (result == null) {
            return null;
        }

        return new CompositionInferringInputConnection(result);
    }
}
