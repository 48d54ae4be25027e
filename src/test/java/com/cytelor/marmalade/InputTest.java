/*
 * Exercises NativeInputProxyView against the LoaderActivity fields the engine reads: the UTF-8
 * pending buffer with its selection and composition byte offsets, the update and user-end flags,
 * and the shortcut queue. Engine calls show up as log lines under the tag "main", which engine()
 * reads and clears after the main looper drains. open() has to call beginInput before
 * onCreateInputConnection, since without it the view returns no connection.
 */
package com.cytelor.marmalade;

import static android.text.InputType.*;
import static android.view.KeyEvent.*;
import static android.view.inputmethod.EditorInfo.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
    private LoaderActivity activity;
    private NativeInputProxyView view;
    /**
     * Shared across open() calls; each call refills it and the assertions read the latest values.
     */
    private final EditorInfo info = new EditorInfo();

    @Before
    public void start()
    {
        // Keys an input method sends reach the view only in a window that has focus.
        final ActivityController<LoaderActivity> app = Robolectric.buildActivity(LoaderActivity.class).setup();
        app.windowFocusChanged(true);
        activity = app.get();
        view = activity.inputProxyView;
        // Discards startup log lines so each test sees only its own engine calls.
        engine();
    }

    private InputConnection open()
    {
        view.beginInput();
        return view.onCreateInputConnection(info);
    }

    private String buffer()
    {
        // textInputPendingBuffer starts null, so call this only after an edit has published one.
        return new String(activity.textInputPendingBuffer, UTF_8);
    }

    private List<Integer> offsets()
    {
        // Selection start, selection end, composition start, composition end, all byte offsets
        // into the UTF-8 buffer.
        return Arrays.asList(activity.textInputPendingSelectionStart, activity.textInputPendingSelectionEnd,
            activity.textInputPendingCompositionStart, activity.textInputPendingCompositionEnd);
    }

    private List<String> engine()
    {
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("main")) lines.add(item.msg);
        ShadowLog.clear();
        return lines;
    }

    private void press(int keyCode)
    {
        view.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, keyCode));
    }

    private void pressDeadGrave()
    {
        // A unicode char carrying COMBINING_ACCENT marks a dead key, so the next letter may
        // combine with the grave accent.
        view.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_GRAVE) {
            @Override
            public int getUnicodeChar()
            {
                return '`' | KeyCharacterMap.COMBINING_ACCENT;
            }
        });
    }

    @Test
    public void beginInputOpensAnEditorWhoseInfoFollowsTheSettings()
    {
        assertNull(view.onCreateInputConnection(info));
        open();
        assertTrue(view.isFocused() && view.onCheckIsTextEditor());
        assertEquals(TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
        assertEquals(IME_FLAG_NO_FULLSCREEN | IME_ACTION_DONE, info.imeOptions);

        // Rows are keyboardType, password (1 = on) and expected inputType: types 4 and 6 keep
        // NO_SUGGESTIONS, a password turns text and phone into a text password and number into a
        // number password, and number types drop NO_SUGGESTIONS.
        final int[][] typePasswordExpected = {
            {4, 0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI | TYPE_TEXT_FLAG_NO_SUGGESTIONS},
            {6, 0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS},
            {0, 1, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD},
            {1, 0, TYPE_CLASS_NUMBER},
            {2, 0, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL},
            {3, 0, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL | TYPE_NUMBER_FLAG_SIGNED},
            {1, 1, TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD},
            {5, 0, TYPE_CLASS_PHONE},
            {5, 1, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD},
        };
        for (int[] row : typePasswordExpected)
        {
            view.keyboardType = row[0];
            view.password = row[1] == 1;
            open();
            assertEquals("type " + row[0], row[2], info.inputType);
        }

        view.keyboardType = 0;
        view.password = false;
        view.capitalize = 2;
        view.multiLine = true;
        view.typingAssistance = true;
        view.ascii = true;
        // Indexed by keyboardAction; both 0 and 1 give Done.
        final int[] actions = {IME_ACTION_DONE, IME_ACTION_DONE, IME_ACTION_GO, IME_ACTION_NEXT, IME_ACTION_SEND, IME_ACTION_SEARCH};
        for (int action = 0; action < actions.length; action++)
        {
            view.keyboardAction = action;
            open();
            assertEquals(IME_FLAG_NO_FULLSCREEN | IME_FLAG_NO_ENTER_ACTION | IME_FLAG_FORCE_ASCII | actions[action], info.imeOptions);
        }
        // With these settings NO_SUGGESTIONS gives way to AUTO_CORRECT, and capitalize 2 yields
        // CAP_WORDS, which initialCapsMode repeats.
        assertEquals(TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS | TYPE_TEXT_FLAG_MULTI_LINE | TYPE_TEXT_FLAG_AUTO_CORRECT, info.inputType);
        assertEquals(TYPE_TEXT_FLAG_CAP_WORDS, info.initialCapsMode);

        // endInput drops focus and editor status, after which no connection is offered.
        view.endInput();
        assertFalse(view.isFocused() || view.onCheckIsTextEditor());
        assertNull(view.onCreateInputConnection(info));
    }

    @Test
    public void typingPublishesTheUtf8BufferAndOffsetsOncePerBatchEdit()
    {
        final InputConnection ic = open();
        // "é" is two UTF-8 bytes, so after "aé" the cursor sits at byte 3 and no composition is
        // open.
        ic.commitText("aé", 1);
        assertArrayEquals(new byte[] {'a', (byte)0xC3, (byte)0xA9}, activity.textInputPendingBuffer);
        assertEquals(Arrays.asList(3, 3, 0, 0), offsets());

        // Cleared by hand to see when the next publish sets it again.
        activity.textInputPendingUpdate = false;
        ic.beginBatchEdit();
        ic.beginBatchEdit();
        // Nested batch edits publish only when the outermost one ends.
        ic.setComposingText("😀x", 1);
        ic.endBatchEdit();
        assertFalse(activity.textInputPendingUpdate);
        ic.endBatchEdit();
        assertTrue(activity.textInputPendingUpdate);
        assertEquals("aé😀x", buffer());
        // The emoji is four bytes, so the buffer is 8 bytes: cursor at 8, composing bytes 3 to 8
        // covering the emoji and "x".
        assertEquals(Arrays.asList(8, 8, 3, 8), offsets());

        ic.finishComposingText();
        // setSelection takes character positions: char 2 is just after "aé", which is byte 3, and
        // the composition has been closed.
        ic.setSelection(2, 2);
        assertEquals(Arrays.asList(3, 3, 0, 0), offsets());
        // One code point each side of byte 3 is "é" and the whole two-unit emoji, leaving "ax".
        ic.deleteSurroundingTextInCodePoints(1, 1);
        assertEquals("ax", buffer());
        // The correction turns "a" into "ä" and the delete removes "x"; "ä" is two bytes, so the
        // cursor ends at byte 2.
        ic.commitCorrection(new CorrectionInfo(0, "a", "ä"));
        ic.deleteSurroundingText(0, 1);
        assertEquals("ä", buffer());
        assertEquals(Arrays.asList(2, 2, 0, 0), offsets());

        // Text is "äbcd", cursor at char 1, composing "d" at chars 3 to 4; deleting "bc" shifts
        // the region to chars 1 to 2, which is bytes 2 to 3.
        ic.commitText("bcd", 1);
        ic.setSelection(1, 1);
        ic.setComposingRegion(3, 4);
        ic.deleteSurroundingText(0, 2);
        assertEquals("äd", buffer());
        assertEquals(Arrays.asList(2, 2, 2, 3), offsets());
    }

    @Test
    public void anEditPastMaxLengthIsDroppedAndAnUnpairedSurrogateReplaced()
    {
        // An edit that would exceed maxLength is dropped whole, leaving "ab".
        view.maxLength = 2;
        final InputConnection ic = open();
        ic.commitText("ab", 1);
        ic.commitText("c", 1);
        assertEquals("ab", buffer());

        ic.setSelection(0, 2);
        // A lone high surrogate cannot be UTF-8 encoded, so both the published buffer and the
        // connection's own text hold U+FFFD in place of the two selected characters.
        ic.commitText("\uD83D", 1);
        assertEquals("\uFFFD", buffer());
        assertEquals("\uFFFD", ic.getTextBeforeCursor(9, 0));
    }

    @Test
    public void theEnginesBufferAndSelectionReachTheConnection()
    {
        final InputConnection ic = open();
        // Offsets are bytes; the start of -1 is clamped to 0, so bytes 0 to 3 select "aé".
        view.setBufferAndSelections("aé😀".getBytes(UTF_8), -1, 3);
        assertEquals("aé", ic.getSelectedText(0));
        // 99 is clamped to the 7-byte end, so exactly the four-byte emoji is selected.
        view.setSelections(3, 99);
        assertEquals("aé", ic.getTextBeforeCursor(9, 0));
        assertEquals("😀", ic.getSelectedText(0));
    }

    @Test
    public void editorAndMenuActionsQueueShortcuts()
    {
        final InputConnection ic = open();
        // Twelve calls but eleven expected codes, so one call queues nothing; the queue keeps call
        // order.
        for (int action : new int[] {IME_ACTION_NONE, IME_ACTION_GO, IME_ACTION_NEXT, IME_ACTION_PREVIOUS})
        {
            ic.performEditorAction(action);
        }
        for (int id : new int[] {android.R.id.cut, android.R.id.copy, android.R.id.copyUrl, android.R.id.paste,
            android.R.id.pasteAsPlainText, android.R.id.selectAll, android.R.id.undo, android.R.id.redo})
        {
            assertTrue(ic.performContextMenuAction(id));
        }
        assertFalse(ic.performContextMenuAction(android.R.id.text1));
        assertEquals(Arrays.asList(303, 306, 307, 300, 301, 301, 302, 302, 500, 304, 305), new ArrayList<>(activity.pendingShortcuts));
    }

    @Test
    public void backReleasedWithoutHardwareKeyboardRequestsTheEnd()
    {
        // Without a hardware keyboard, the press alone does nothing and the release sets the
        // user-end request.
        view.dispatchKeyEventPreIme(new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
        assertFalse(activity.textInputPendingUserEndRequest);
        view.dispatchKeyEventPreIme(new KeyEvent(ACTION_UP, KEYCODE_BACK));
        assertTrue(activity.textInputPendingUserEndRequest);

        activity.textInputPendingUserEndRequest = false;
        // A configuration reporting a visible QWERTY keyboard; with it the release no longer
        // requests the end.
        final Configuration config = new Configuration(view.getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        view.getResources().updateConfiguration(config, null);
        view.dispatchKeyEventPreIme(new KeyEvent(ACTION_UP, KEYCODE_BACK));
        assertFalse(activity.textInputPendingUserEndRequest);
    }

    @Test
    public void keysCommitTextOrReachTheEngine()
    {
        open();
        press(KEYCODE_A);
        // Dead grave followed by E commits the combined "è".
        pressDeadGrave();
        press(KEYCODE_E);
        pressDeadGrave();
        press(KEYCODE_Q);
        press(KEYCODE_SPACE);
        // Enter without multiLine reaches the engine as key 66 rather than text; with multiLine
        // the next Enter commits a newline.
        press(KEYCODE_ENTER);
        view.multiLine = true;
        press(KEYCODE_ENTER);
        // Escape after a pending accent goes to the engine, and the following E commits a plain
        // "e".
        pressDeadGrave();
        press(KEYCODE_ESCAPE);
        press(KEYCODE_E);
        view.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_DPAD_LEFT));
        view.endInput();
        // Once input has ended, letter keys reach the engine instead of the buffer.
        press(KEYCODE_A);
        assertEquals("aèq` \ne", buffer());
        assertEquals(Arrays.asList("onNativeKeyDown(66)", "onNativeKeyDown(111)", "onNativeKeyUp(21)", "onNativeKeyDown(29)"), engine());
    }

    @Test
    public void rawModeSendsKeyEventsAndCommittedTextAsKeys()
    {
        open();
        view.endInput();
        view.rawInput = true;
        final InputConnection ic = open();
        // Raw mode gives a RawIC with no input class and no editor action.
        assertTrue(ic instanceof NativeInputProxyView.RawIC);
        assertEquals(0, info.inputType);
        assertEquals(IME_FLAG_NO_FULLSCREEN | IME_FLAG_NO_ENTER_ACTION | IME_FLAG_FORCE_ASCII, info.imeOptions);

        // Key events pass straight through, and committed "a" arrives as a down and an up of
        // KEYCODE_A (29).
        ic.sendKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_LEFT));
        ic.commitText("a", 1);
        assertEquals(Arrays.asList("onNativeKeyDown(21)", "onNativeKeyDown(29)", "onNativeKeyUp(29)"), engine());
    }

    @Test
    public void heldMetaKeysAreReleasedOnceByClearMetaKeyStates()
    {
        final InputConnection ic = open();
        // Each key is pressed; ALT_RIGHT is released at once, so only the other ten are expected
        // to be released later.
        final int[] keys = {KEYCODE_SHIFT_LEFT, KEYCODE_SHIFT_RIGHT, KEYCODE_ALT_LEFT, KEYCODE_ALT_RIGHT, KEYCODE_CTRL_LEFT,
            KEYCODE_CTRL_RIGHT, KEYCODE_META_LEFT, KEYCODE_META_RIGHT, KEYCODE_CAPS_LOCK, KEYCODE_NUM_LOCK, KEYCODE_SCROLL_LOCK};
        final List<String> released = new ArrayList<>();
        for (int key : keys)
        {
            ic.sendKeyEvent(new KeyEvent(ACTION_DOWN, key));
            if (key != KEYCODE_ALT_RIGHT) released.add("onNativeKeyUp(" + key + ")");
        }
        ic.sendKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_ALT_RIGHT));
        // Discards the key-down lines so the next read holds only releases.
        engine();

        final int all = META_SHIFT_ON | META_ALT_ON | META_CTRL_ON | META_META_ON | META_CAPS_LOCK_ON | META_NUM_LOCK_ON | META_SCROLL_LOCK_ON;
        // The second call finds nothing held, so each key is released exactly once.
        ic.clearMetaKeyStates(all);
        ic.clearMetaKeyStates(all);
        assertEquals(released, engine());
    }
}
