package com.talvator.common;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which wraps existing {@link InputConnection} logic to infer the composing region when `setComposingText` is
 * called. This implementation relies on the behavior of {@link InputConnection#setComposingRegion} being equivalent to
 * {@link InputConnection#setSelection} & {@link InputConnection#setComposingText} calls.
 */
public final class CompositionInferringInputConnection implements InputConnection{

    /**
     * Every call not related to composition is forwarded here unchanged.
     */
    private final InputConnection innerConnection;

    private final Logger logger = LoggerFactory.getLogger(CompositionInferringInputConnection.class);
    private CharSequence textBeingComposed = "";
    /**
     * (-1, -1) marks "no region". It is reset to that on commit or finish.
     */
    private Pair<Integer, Integer> knownComposingRegion = new Pair<>(-1, -1);
    /**
     * Set by setComposingRegion and used up by the next setComposingText.
     */
    private boolean isRegionSet = false;

    /**
     * Initializes a new instance of the {@link CompositionInferringInputConnection} class.
     *
     * @param innerConnection The inner connection.
     */
    public CompositionInferringInputConnection(InputConnection innerConnection) {
        this.innerConnection = innerConnection;
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        return innerConnection.getTextBeforeCursor(length, flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        return innerConnection.getTextAfterCursor(length, flags);
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return innerConnection.getSelectedText(flags);
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return innerConnection.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest extractedTextRequest, int flags) {
        return innerConnection.getExtractedText(extractedTextRequest, flags);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return innerConnection.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // This method exists only from API 24 (N). Older versions return false without calling the
        // inner connection.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && innerConnection.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // The flag is cleared first so an explicit region applies to exactly one setComposingText
        // call.
        if (isRegionSet) {
            isRegionSet = false;
            logger.debug("Handling setting composing text using known composing region '{} -> {}' and text '{}'", knownComposingRegion.first, knownComposingRegion.second, text);
            // We know the composing region as set using `setComposingRegion`, so we can use that to set the composing
            // text directly.
            innerConnection.beginBatchEdit();
            // The region is applied inside a batch edit before the text, so the new text replaces
            // that range.
            innerConnection.setComposingRegion(knownComposingRegion.first, knownComposingRegion.second);
            textBeingComposed = text; // Keep track of the text we are composing.
            boolean result = innerConnection.setComposingText(text, newCursorPosition);
            innerConnection.endBatchEdit();
            return result;
        }

        logger.debug("Handling setting composing text by inferring the composing region");

        // The composing region is not specifically known so we'll need to infer it.
        return inferComposingRegionAndSetComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        // The region is stored before forwarding so the next setComposingText can reapply it.
        knownComposingRegion = new Pair<>(start, end);
        isRegionSet = true;

        logger.debug("Setting the composing region to '{} -> {}'", start, end);

        return innerConnection.setComposingRegion(start, end);
    }

    @Override
    public boolean finishComposingText() {
        // Ends the composition, so the next setComposingText infers a fresh region from the
        // cursor.
        resetInferredCompositionState("finishing composing text");
        return innerConnection.finishComposingText();
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        resetInferredCompositionState("commiting text");
        return innerConnection.commitText(text, newCursorPosition);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return innerConnection.commitCompletion(text);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return innerConnection.commitCorrection(correctionInfo);
    }

    @Override
    public boolean setSelection(int start, int end) {
        return innerConnection.setSelection(start, end);
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return innerConnection.performEditorAction(editorAction);
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return innerConnection.performContextMenuAction(id);
    }

    @Override
    public boolean beginBatchEdit() {
        return innerConnection.beginBatchEdit();
    }

    @Override
    public boolean endBatchEdit() {
        return innerConnection.endBatchEdit();
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        return innerConnection.sendKeyEvent(event);
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        return innerConnection.clearMetaKeyStates(states);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return innerConnection.reportFullscreenMode(enabled);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return innerConnection.performPrivateCommand(action, data);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return innerConnection.requestCursorUpdates(cursorUpdateMode);
    }

    @Override
    public Handler getHandler() {
        // getHandler and closeConnection exist only from API 24 (N). Older versions return null or
        // do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return innerConnection.getHandler();
        else
            return null;
    }

    @Override
    public void closeConnection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            innerConnection.closeConnection();
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // commitContent exists only from API 25 (N_MR1). Older versions report false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) && innerConnection.commitContent(inputContentInfo, flags, opts);
    }

    private void resetInferredCompositionState(String reason) {
        logger.debug("Resetting the inferred composition state as {}", reason);

        textBeingComposed = "";
        knownComposingRegion = new Pair<>(-1, -1);
        isRegionSet = false;
    }

    private boolean inferComposingRegionAndSetComposingText(CharSequence text, int newCursorPosition) {
        // The region and text changes form one batch, so the editor applies them together.
        innerConnection.beginBatchEdit();
        if (textBeingComposed.length() < 1) { // We aren't composing anything.
            // Grab the current selection start. Since we aren't composing anything there is no selection just an
            // insertion point, so it doesn't matter which of end/start we grab.
            int selectionStart = getSelectionStart();

            // The composition will start at the selection point, so we use it as our composing region.
            knownComposingRegion = new Pair<>(selectionStart, selectionStart);

            logger.debug("Inferring the composing region as selection region '{}' as no text is currently being composed", selectionStart);
        } else {
            // This assumes one character was typed since the last call. Example: start 10 with
            // "hel" (length 3) gives region 10 to 14.
            Pair old = knownComposingRegion;
            // We have an existing composition which we need to continue and update. In this case, we want to set the
            // composing region to start at that of the existing one, and to end after the newly inserted
            // `textBeingComposed`.
            knownComposingRegion = new Pair<>(knownComposingRegion.first, knownComposingRegion.first + textBeingComposed.length() + 1); // +1 for the added char.
            logger.debug("Using composing region '{} -> {}' as we have an existing composing region '{} -> {}'", knownComposingRegion.first, knownComposingRegion.second, old.first, old.second);
        }

        logger.debug("Set text being composed to '{}'", text);

        // Set the composing region and text such that the input connection API implementation applies the text to the
        // existing composing text at the given region. With no known region the inner connection places the text itself.
        if (knownComposingRegion.first >= 0) {
            innerConnection.setComposingRegion(knownComposingRegion.first, knownComposingRegion.second);
        }
        // The text is recorded before forwarding so the next inference uses its length.
        textBeingComposed = text;
        boolean result = innerConnection.setComposingText(text, newCursorPosition);

        innerConnection.endBatchEdit();

        return result;
    }

    /**
     * Converts the selection to an absolute offset. Example: startOffset 20 and selectionStart 5
     * give 25. Returns -1, no region, when the inner connection supplies no extracted text.
     */
    private int getSelectionStart() {
        // A default ExtractedTextRequest is enough, as the concrete implementation tied to the InputConnection
        // handles it appropriately.
        ExtractedText text = innerConnection.getExtractedText(new ExtractedTextRequest(), 0);
        if (text == null) {
            return -1;
        }

        // Add onto the extracted text's start offset, as the selection is relative to it.
        return text.startOffset + text.selectionStart;
    }
}
