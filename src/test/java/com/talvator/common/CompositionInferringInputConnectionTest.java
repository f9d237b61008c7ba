/*
 * Checks composition driven through CompositionInferringInputConnection the way a keyboard drives
 * it. It first confirms that the app's web view hands out that connection. Then, on a standalone
 * EditText, it checks that composing text replaces a region the keyboard marked, or grows from the
 * cursor when none is marked, and that a commit ends the composition. Last, it checks that
 * composing still works when the wrapped connection returns no extracted text.
 */
package com.talvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spannable;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.talvator.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Composition driven as a keyboard drives it, over an editor's own input connection. */
@RunWith(RobolectricTestRunner.class)
public class CompositionInferringInputConnectionTest {

    /**
     * Reads the text under the composing span; call it only while a composition exists, since with
     * none both span bounds are -1.
     */
    private static String composing(EditText editor) {
        Spannable text = editor.getText();
        return text.subSequence(BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text)).toString();
    }

    @Test
    public void keyboardCompositionReplacesTheRegionOrTheInferredOne() throws Exception {
        // The app's web view hands the keyboard this connection.
        AppHarness.resetProcessState();
        try (AppHarness app = AppHarness.start()) {
            InputConnection fromWebView = app.webView.getView().onCreateInputConnection(new EditorInfo());
            assertTrue(fromWebView instanceof CompositionInferringInputConnection);
        }

        EditText editor = new EditText(RuntimeEnvironment.getApplication());
        editor.setText("hello wrld");
        // Wraps the editor's own input connection, so edits land in the editor's text and its
        // composing span can be read back.
        CompositionInferringInputConnection connection = new CompositionInferringInputConnection(editor.onCreateInputConnection(new EditorInfo()));

        // A correction: the keyboard marks the region, then composes its replacement.
        connection.setComposingRegion(6, 10);
        // The region 6 to 10 covers "wrld" in "hello wrld", so the composed "world" replaces
        // exactly those four characters.
        connection.setComposingText("world", 1);
        assertEquals("hello world", editor.getText().toString());
        assertEquals("world", composing(editor));
        connection.finishComposingText();

        // Typing with no region set: it starts at the cursor and grows with each letter.
        editor.setSelection(editor.length());
        connection.commitText(" ", 1);
        connection.setComposingText("a", 1);
        connection.setComposingText("ag", 1);
        // Each call replaces the current composition rather than appending to it, which is why the
        // text ends in "ain" and not in a run of a, ag and ain.
        connection.setComposingText("ain", 1);
        assertEquals("hello world ain", editor.getText().toString());
        assertEquals("ain", composing(editor));

        connection.commitText("again", 1);
        assertEquals("hello world again", editor.getText().toString());
        // The commit replaced the composition and removed the composing span, so its start reads
        // -1.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.getText()));

        // With no composition left, this one starts at the cursor at the end of the text.
        connection.setComposingText("!", 1);
        assertEquals("hello world again!", editor.getText().toString());

        // An editor that supplies no extracted text: the composition goes on at its cursor.
        editor.setText("hi ");
        editor.setSelection(editor.length());
        // The override answers every extracted-text request with null while passing all other
        // calls through to the editor's connection.
        connection = new CompositionInferringInputConnection(new InputConnectionWrapper(editor.onCreateInputConnection(new EditorInfo()), false) {
            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                return null;
            }
        });
        connection.setComposingText("y", 1);
        connection.setComposingText("yo", 1);
        assertEquals("hi yo", editor.getText().toString());
        assertEquals("yo", composing(editor));
    }
}
