package com.cytelor.marmalade;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;

/**
 * Class responsible for translating hardware and soft keyboard input to the native system.
 *
 * <p> The text buffer, selection and composition known by the input method are mirrored here
 * and published to native code as UTF-8 data with UTF-8 offsets.
 */
final class NativeInputProxyView extends View
{
	/** Buffer that holds text as it is known by the OS from within an instance of {@link InputConnection}. */
	final StringBuilder text = new StringBuilder();

	/**
	 * Substituted for unpaired surrogates so the buffer encodes to valid UTF-8.
	 */
	private static final char REPLACEMENT_CHAR = '\uFFFD';

	/** State of the OS selection as updated by methods within {@link InputConnection}. */
	int selectionStart = 0, selectionEnd = 0;

	/** State of the OS composition as updated by methods within {@link InputConnection}. */
	int compositionStart = 0, compositionEnd = 0;

	/**
	 * Codes from native code, interpreted in onCreateInputConnection.
	 */
	int keyboardType = 0;
	int keyboardAction = 0;
	boolean password = false;
	boolean ascii = false;
	boolean multiLine = false;
	int capitalize = 0;

	boolean typingAssistance = false;
	boolean formattingAssistance = false;
	boolean rawInput = false;

	/** Only positive values take into consideration. */
	int maxLength = 0;

	/** Pending dead key that is combined with the next printing key. */
	private int combiningDeadKey = 0;

	/** Responsible for translating keyboard input to the native system. */
	private IC inputConnection;
	private boolean enabled = false;

	RawIC rawInputConnection = new RawIC();

	/** Used to invoke {@link InputMethodManager} to show and hide the soft keyboard. */
	private final InputMethodManager imm;

	/** Reference to loader activity in order to communicate with native code and lock text modifications. */
	private final LoaderActivity activity;

	/** Reused buffer for the text committed on key down. */
	private final StringBuilder keyDownSB = new StringBuilder();

	/** Used to track and compound actions pending on input connection. */
	private int batchEdit = 0;
	/**
	 * Deferred values of the two notifyTextUpdate flags while a batch edit is open.
	 */
	private boolean pendingUpdate = false;
	private boolean pendingJamUpdate = false;

	/**
	 * For each UTF-8 byte, the UTF-16 index of the code point it belongs to, plus a final entry
	 * holding the buffer length. It is null after an edit until rebuilt.
	 */
	private int[] indexUtf8to16 = null;

	/**
	 * Set while the input method monitors extracted text; every selection update then resends it.
	 */
	private ExtractedTextRequest monitorExtractedText = null;
	private final ExtractedText extractedText = new ExtractedText();

	public NativeInputProxyView(LoaderActivity activity)
	{
		super(activity);
		this.activity = activity;
		imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void checkConsistency()
	{
		// Runs after edits. Out-of-range values are logged and clamped, each end to no less than
		// its start.
		if (selectionStart < 0 || compositionStart < 0 ||
			selectionEnd > text.length() || compositionEnd > text.length())
		{
			int length = text.length();
			Log.e("NativeInputProxyView", "Consistency broken. Text: '" + text + "' (" + length + ") " +
				"s: [" + selectionStart + ", " + selectionEnd + ") " +
				"c: [" + compositionStart + ", " + compositionEnd + ")");
			selectionStart = clamp(selectionStart, 0, length);
			selectionEnd = clamp(selectionEnd, selectionStart, length);
			compositionStart = clamp(compositionStart, 0, length);
			compositionEnd = clamp(compositionEnd, compositionStart, length);
		}
	}

	/**
	 * Initiates an {@link InputConnection} with the Android operating system.
	 */
	void beginInput()
	{
		enabled = true;
		combiningDeadKey = 0;

		setFocusableInTouchMode(true);
		if(isFocused())
		{
			// When the view already has focus, restartInput makes the input method set up a new
			// connection with the current settings.
			imm.restartInput(this);
			imm.showSoftInput(this, 0);
		}
		else
		{
			if(requestFocus())
			{
				imm.showSoftInput(this, 0);
			}
		}
	}

	/**
	 * Shows the soft keyboard again while input is enabled.
	 */
	void reopenInput()
	{
		if(!enabled) return;

		setFocusableInTouchMode(true);
		if(isFocused() || requestFocus())
		{
			imm.showSoftInput(this, 0);
		}
	}

	/**
	 * Ends the {@code InputConnection} with the Android operating system.
	 */
	void endInput()
	{
		if(isFocused())
		{
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			clearFocus();
		}

		// Not focusable afterwards, so the view cannot regain focus until beginInput.
		setFocusable(false);
		enabled = false;
		combiningDeadKey = 0;
	}

	/**
	 * Informs the {@link InputMethodManager} that the underlying text
	 * buffer has changed and composition must be reinitialized.
	 */
	void notifyTextChanged()
	{
		// The input method discards its copy of the buffer and reads it again through a new
		// connection.
		imm.restartInput(this);
		combiningDeadKey = 0;
	}

	/**
	 * Informs the {@link InputMethodManager} that the underlying selection
	 * buffer has changed.
	 */
	void notifySelectionChanged()
	{
		// Selection only; nothing is sent to native code.
		notifyTextUpdate(true, false);
		combiningDeadKey = 0;
	}

	/** Commits printing keys as text while input is enabled; other keys go to SDL. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		final IC ic = inputConnection;
		if(enabled && ic != null)
		{
			if(event.isPrintingKey())
			{
				int key = event.getUnicodeChar();

				// the top bit marks a dead key, the remaining bits hold its code point
				if((key & KeyCharacterMap.COMBINING_ACCENT) == 0 && Character.isValidCodePoint(key))
				{
					keyDownSB.setLength(0);
					if(combiningDeadKey == 0)
					{
						keyDownSB.appendCodePoint(key);
					}
					else
					{
						// A result of 0 means the accent and this key do not combine. In that case
						// the key is committed, followed by the stored accent code point.
						final int deadChar = KeyCharacterMap.getDeadChar(combiningDeadKey, key);
						if(deadChar == 0)
						{
							keyDownSB.appendCodePoint(key);
							keyDownSB.appendCodePoint(combiningDeadKey);
						}
						else
						{
							keyDownSB.appendCodePoint(deadChar);
						}
						combiningDeadKey = 0;
					}
					ic.commitText(keyDownSB, 1);
					return true;
				}

				// A dead key commits nothing; it only arms the accent for the next printing key.
				final int deadKey = key & KeyCharacterMap.COMBINING_ACCENT_MASK;
				if(Character.isValidCodePoint(deadKey))
				{
					combiningDeadKey = deadKey;
					return true;
				}
			}
			else if(keyCode == KeyEvent.KEYCODE_SPACE)
			{
				ic.commitText(" ", 1);
				return true;
			}
			else if(multiLine && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
			{
				ic.commitText("\n", 1);
				return true;
			}
			else if(keyCode == KeyEvent.KEYCODE_ESCAPE)
			{
				// Escape drops a pending accent and still reaches SDL below.
				combiningDeadKey = 0;
			}
		}

		// Every other key, and any key while input is disabled, goes to SDL and is reported as
		// consumed.
		SDLActivity.onNativeKeyDown(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		SDLActivity.onNativeKeyUp(keyCode);
		return true;
	}

	@Override
	public boolean onKeyMultiple(final int keyCode,
	                             final int repeatCount,
	                             final KeyEvent event)
	{
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * Simple heuristic whether a hardware keyboard is attached and exposed.
	 */
	private boolean hasHardwareKeyboard()
	{
		final Configuration config = getResources().getConfiguration();
		// Only an exposed QWERTY keyboard counts as attached.
		return config.keyboard == Configuration.KEYBOARD_QWERTY ?
			config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO :
			false;
	}

	/**
	 * Intercepts back button specifically to close keyboard on soft keyboard devices.
	 */
	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK &&
			event.getAction() == KeyEvent.ACTION_UP &&
			!hasHardwareKeyboard())
		{
			// The end request is only flagged under textInputLock. The event still continues to
			// super.
			synchronized(activity.textInputLock)
			{
				activity.textInputPendingUserEndRequest = true;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Publishes selection changes to the input method and text changes to native code.
	 *
	 * <p> Updates are deferred while a batch edit is running. Native state is written
	 * under {@link LoaderActivity#textInputLock}.
	 */
	private void notifyTextUpdate(boolean includeUpdateSelection, boolean includeJamUpdate)
	{
		postInvalidate();

		// Inside a batch edit the requests are only remembered. endBatchEdit replays them as one
		// update when the outermost batch ends.
		if(batchEdit > 0)
		{
			if(includeUpdateSelection) pendingUpdate = true;
			if(includeJamUpdate) pendingJamUpdate = true;
			return;
		}

		if(includeUpdateSelection)
		{
			imm.updateSelection(this, selectionStart, selectionEnd, compositionStart, compositionEnd);

			if(monitorExtractedText != null)
			{
				imm.updateExtractedText(this, monitorExtractedText.token, createExtractedText(monitorExtractedText));
			}
		}

		// With the second flag false only the input method is told and nothing is sent to native
		// code.
		if(!includeJamUpdate) return;

		// publish buffer and UTF-8 offsets to native code under the lock
		boolean bufferModified;
		synchronized(activity.textInputLock)
		{
			activity.textInputPendingUpdate = true;
			// Because of the short-circuit, the buffer and map are rebuilt only when the selection
			// is published or an edit has cleared the map. Composition-only changes reuse the map.
			// If surrogates had to be replaced, the buffer now differs from the input method's
			// copy, so input is restarted after the lock is released.
			bufferModified = (includeUpdateSelection || indexUtf8to16 == null) && initializeIndexUtf8to16(text);
			activity.textInputPendingSelectionStart = indexUtf16to8(indexUtf8to16, selectionStart);
			activity.textInputPendingSelectionEnd = indexUtf16to8(indexUtf8to16, selectionEnd);
			activity.textInputPendingCompositionStart = indexUtf16to8(indexUtf8to16, compositionStart);
			activity.textInputPendingCompositionEnd = indexUtf16to8(indexUtf8to16, compositionEnd);
		}
		if(bufferModified)
		{
			imm.restartInput(this);
		}
	}

	/**
	 * Encodes the buffer as UTF-8 for native code and builds the UTF-8 to UTF-16 index map.
	 * Unpaired surrogates are replaced in the buffer.
	 *
	 * @return if the buffer had to be modified
	 */
	private boolean initializeIndexUtf8to16(StringBuilder source)
	{
		int length = source.length();
		boolean modified = false;
		int byteCount = 0;
		// The first pass sizes the output and replaces unpaired surrogates, so the second pass can
		// read the char after any high surrogate without a bounds check.
		for(int a = 0; a < length; ++a)
		{
			char c = source.charAt(a);
			if(Character.isSurrogate(c))
			{
				if(a + 1 < length && Character.isSurrogatePair(c, source.charAt(a + 1)))
				{
					byteCount += utf8ByteLength(Character.toCodePoint(c, source.charAt(a + 1)));
					a += 1;
				}
				else
				{
					source.setCharAt(a, REPLACEMENT_CHAR);
					byteCount += utf8ByteLength(REPLACEMENT_CHAR);
					modified = true;
				}
			}
			else
			{
				byteCount += utf8ByteLength(c);
			}
		}

		final byte[] bytes = new byte[byteCount];
		// There is one entry per byte plus a final entry for the end of the buffer, so a byte
		// offset equal to the byte count maps to text.length(). For "aé" that is 3 bytes and the
		// map [0, 1, 1, 2].
		final int[] indexUtf8to16 = new int[byteCount + 1];
		int index8 = 0;
		for(int a = 0; a < length;)
		{
			int codePoint = source.charAt(a);
			final int oldA = a;
			if(Character.isHighSurrogate((char)codePoint))
			{
				codePoint = Character.toCodePoint((char)codePoint, source.charAt(a + 1));
				a += 2;
			}
			else
			{
				a++;
			}

			if(codePoint <= 0x7f)
			{
				bytes[index8] = (byte)codePoint;
				indexUtf8to16[index8++] = oldA;
			}
			else if(codePoint <= 0x7ff)
			{
				bytes[index8] = (byte)(0xC0 | (codePoint >> 6) & 0x1F);
				indexUtf8to16[index8++] = oldA;
				bytes[index8] = (byte)(0x80 | (codePoint & 0x3F));
				indexUtf8to16[index8++] = oldA;
			}
			else if(codePoint <= 0xffff)
			{
				bytes[index8] = (byte)(0xE0 | (codePoint >> 12) & 0x0F);
				indexUtf8to16[index8++] = oldA;
				bytes[index8] = (byte)(0x80 | (codePoint >> 6) & 0x3F);
				indexUtf8to16[index8++] = oldA;
				bytes[index8] = (byte)(0x80 | (codePoint & 0x3F));
				indexUtf8to16[index8++] = oldA;
			}
			else
			{
				bytes[index8] = (byte)(0xF0 | (codePoint >> 18) & 0x07);
				indexUtf8to16[index8++] = oldA;
				bytes[index8] = (byte)(0x80 | (codePoint >> 12) & 0x3F);
				indexUtf8to16[index8++] = oldA;
				bytes[index8] = (byte)(0x80 | (codePoint >> 6) & 0x3F);
				indexUtf8to16[index8++] = oldA;
				bytes[index8] = (byte)(0x80 | (codePoint & 0x3F));
				indexUtf8to16[index8++] = oldA;
			}
		}
		indexUtf8to16[index8] = length;
		// Both passes must count the same number of bytes for each code point.
		if(index8 != byteCount) throw new AssertionError("Bad conversion math");
		this.indexUtf8to16 = indexUtf8to16;
		activity.textInputPendingBuffer = bytes;
		return modified;
	}

	/**
	 * Convert utf16 array index to utf8 array index (unconventional use of binary searching).
	 */
	private static int indexUtf16to8(int[] indexUtf8to16, int utf16index)
	{
		// The map never decreases, and every byte of a multi-byte code point repeats the UTF-16
		// index of its first char, so the search may land on any of them. For "aé" the map is [0,
		// 1, 1, 2]; UTF-16 index 1 may hit byte 1 or byte 2 and is walked back to byte 1.
		int index = Arrays.binarySearch(indexUtf8to16, utf16index);
		if(index < 0)
		{
			// An index that is absent, such as the low half of a surrogate pair, takes the
			// insertion point, which is the byte just past that code point. One supplementary
			// character maps as [0, 0, 0, 0, 2], so UTF-16 index 1 yields byte 4.
			index = -(index + 1);
		}
		while(index > 0 && indexUtf8to16[index] == indexUtf8to16[index - 1])
		{
			index--;
		}
		return index;
	}

	/**
	 * Creates an {@link ExtractedText} instance of the given request.
	 */
	private ExtractedText createExtractedText(ExtractedTextRequest request)
	{
		// The same ExtractedText object is returned on every call and overwritten by the next one.
		// When no trimming is needed, its text is the live buffer, not a copy.
		final ExtractedText r = extractedText;
		r.text = text;
		r.startOffset = 0;

		if(request.hintMaxChars > 0 && request.hintMaxChars < text.length())
		{
			// honor the max char hint
			// start: prioritize selection
			// end:   maximum utilization

			int delta = text.length() - request.hintMaxChars;

			int before = selectionStart;
			int after = text.length() - selectionEnd;
			int available = before + after;

			// When before plus after is no more than delta, only the selection remains, even if it
			// is longer than the hint.
			if(available - delta <= 0)
			{
				// only the selection is kept
				r.text = text.substring(selectionStart, selectionEnd);
				r.startOffset = selectionStart;
			}
			else
			{
				// find common points that can be offset
				int toffset = Math.min(delta / 2, Math.min(before, after));
				before -= toffset;
				after -= toffset;
				delta -= toffset * 2;

				// round and trim end
				toffset = Math.min(delta, before);
				// Whatever the even split could not take comes off before first, then off after.
				// Example: selection [2, 4) in 20 chars with hint 10 gives a toffset of 2. After
				// then drops 6 more, giving [2, 12).
				before -= toffset;
				delta -= toffset;
				after -= Math.min(delta, after);

				// finalize in end to make sure [selectionStart, selectionEnd)
				int charStart = selectionStart - before;
				int charEnd = selectionEnd + after;
				r.text = text.substring(charStart, charEnd);
				r.startOffset = charStart;
			}
		}

		r.partialStartOffset = -1;
		r.partialEndOffset = -1;
		r.selectionStart = selectionStart;
		r.selectionEnd = selectionEnd;
		return r;
	}

	/**
	 * Reports as a text editor only while input is enabled.
	 */
	@Override
	public boolean onCheckIsTextEditor()
	{
		return enabled;
	}

	/**
	 * Main input connection, will handle most keyboard related methods.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// Returning null while disabled means the input method gets no connection.
		if(!enabled) return null;

		// configure core editor info based on settings sent from native code
		outAttrs.packageName = getContext().getPackageName();

		outAttrs.imeOptions = 0;
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		if(rawInput)
		{
			// Raw input uses a fresh RawIC with input type 0, and none of the settings below
			// apply.
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_FORCE_ASCII;
			outAttrs.inputType = 0;
			inputConnection = null;
			return rawInputConnection = new RawIC();
		}

		if(multiLine)
		{
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}
		// Any keyboardAction outside 2 to 5 gets IME_ACTION_DONE.
		switch(keyboardAction)
		{
			case 2:
				outAttrs.imeOptions |= EditorInfo.IME_ACTION_GO;
				break;
			case 3:
				outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
				break;
			case 4:
				outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEND;
				break;
			case 5:
				outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEARCH;
				break;
			default:
				outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
				break;
		}

		if(ascii)
		{
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_FORCE_ASCII;
		}

		outAttrs.inputType = 0;
		outAttrs.initialCapsMode = 0;

		// Codes 0, 4 and 6 are text (4 URI, 6 email), 1 to 3 numeric and 5 phone. Any other value
		// leaves inputType at 0.
		switch(keyboardType)
		{
			case 0:
			case 4:
			case 6:
				outAttrs.inputType |= InputType.TYPE_CLASS_TEXT;
				// A password skips the URI and email variations, capitalization, the multi-line
				// flag and both suggestion flags.
				if(password)
				{
					outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
					break;
				}

				// URI and email get no capitalization or multi-line flag.
				if(keyboardType == 4)
				{
					outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_URI;
				}
				else if(keyboardType == 6)
				{
					outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				}
				else
				{
					int caps = 0;
					switch(capitalize)
					{
						case 1:
							caps = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
							break;
						case 2:
							caps = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
							break;
						case 3:
							caps = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
							break;
					}
					outAttrs.initialCapsMode = TextUtils.getCapsMode(text, selectionStart, caps);
					outAttrs.inputType |= caps;

					if(multiLine) outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				}

				if(typingAssistance)
				{
					outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
				}
				else
				{
					outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				}
				break;

			case 3:
				// Each case adds to the next: 3 is signed, decimal and number; 2 is decimal and
				// number; 1 is number only.
				outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
				// fall through
			case 2:
				outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
				// fall through
			case 1:
				outAttrs.inputType |= InputType.TYPE_CLASS_NUMBER;
				if(password) outAttrs.inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
				break;

			case 5:
				if(password)
				{
					// A password on the phone keyboard becomes a text password field.
					outAttrs.inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				else
				{
					outAttrs.inputType |= InputType.TYPE_CLASS_PHONE;
				}
				break;
		}
		outAttrs.initialSelStart = selectionStart;
		outAttrs.initialSelEnd = selectionEnd;

		// setInitialSurroundingText exists only from API 30.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			outAttrs.setInitialSurroundingText(text);
		}

		return inputConnection = new IC();
	}

	public void setBufferAndSelections(byte[] bufferUtf8, int selectionStart8, int selectionEnd8)
	{
		text.setLength(0);
		text.append(new String(bufferUtf8, StandardCharsets.UTF_8));
		int length8 = bufferUtf8.length;
		initializeIndexUtf8to16(text);
		// Offsets from native code are UTF-8 byte positions. They are clamped to the byte length
		// and mapped through the rebuilt index, and composition is cleared.
		selectionStart = indexUtf8to16[clamp(selectionStart8, 0, length8)];
		selectionEnd = indexUtf8to16[clamp(selectionEnd8, 0, length8)];
		compositionStart = compositionEnd = 0;
		checkConsistency();
	}

	public void setSelections(int selectionStart8, int selectionEnd8)
	{
		initializeIndexUtf8to16(text);
		final int[] indexUtf8to16 = this.indexUtf8to16;
		if(indexUtf8to16 == null)
		{
			Log.w("NativeInputProxyView", "Can't set selections, no index mapping");
			return;
		}

		// Clamped to the last map entry, the byte length of the current buffer.
		selectionStart = indexUtf8to16[clamp(selectionStart8, 0, indexUtf8to16.length - 1)];
		selectionEnd = indexUtf8to16[clamp(selectionEnd8, 0, indexUtf8to16.length - 1)];
		compositionStart = compositionEnd = 0;
		checkConsistency();
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(Math.min(value, max), min);
	}

	private static int utf8ByteLength(int codePoint)
	{
		if(codePoint <= 0x7f) return 1;
		if(codePoint <= 0x7ff) return 2;
		if(codePoint <= 0xffff) return 3;
		return 4;
	}

	/**
	 * Connection for raw input: keeps no text. Key events go to the view, and committed text is
	 * turned into key events for it, as the platform does for an input type of 0.
	 */
	final class RawIC extends AbstractIC
	{
		@Override
		public boolean sendKeyEvent(KeyEvent event)
		{
			imm.dispatchKeyEventFromInputMethod(NativeInputProxyView.this, event);
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			final KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toString().toCharArray());
			if(events == null)
			{
				// Characters with no key are sent as one event carrying the text.
				return sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text.toString(), KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
			}
			for(KeyEvent event : events)
			{
				sendKeyEvent(event);
			}
			return true;
		}

		@Override
		public CharSequence getTextBeforeCursor(int n, int flags)
		{
			return "";
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags)
		{
			return "";
		}

		@Override
		public CharSequence getSelectedText(int flags)
		{
			return "";
		}

		@Override
		public int getCursorCapsMode(int reqModes)
		{
			return 0;
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
		{
			return null;
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength)
		{
			return false;
		}

		@Override
		public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength)
		{
			return false;
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition)
		{
			return false;
		}

		@Override
		public boolean setComposingRegion(int start, int end)
		{
			return false;
		}

		@Override
		public boolean finishComposingText()
		{
			return false;
		}

		@Override
		public boolean commitCompletion(CompletionInfo text)
		{
			return false;
		}

		@Override
		public boolean commitCorrection(CorrectionInfo correctionInfo)
		{
			return false;
		}

		@Override
		public boolean setSelection(int start, int end)
		{
			return false;
		}

		@Override
		public boolean performEditorAction(int editorAction)
		{
			return false;
		}

		@Override
		public boolean performContextMenuAction(int id)
		{
			return false;
		}

		@Override
		public boolean beginBatchEdit()
		{
			return false;
		}

		@Override
		public boolean endBatchEdit()
		{
			return false;
		}

		@Override
		public boolean reportFullscreenMode(boolean enabled)
		{
			return false;
		}

		@Override
		public boolean requestCursorUpdates(int cursorUpdateMode)
		{
			return false;
		}

		@Override
		public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts)
		{
			return false;
		}
	}

	private final class IC extends AbstractIC
	{
		@Override
		public CharSequence getTextBeforeCursor(int n, int flags)
		{
			final int before = Math.max(selectionStart - n, 0);
			// noinspection UnnecessaryLocalVariable
			final int after = selectionStart;

			return text.substring(before, after);
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags)
		{
			// noinspection UnnecessaryLocalVariable
			final int before = selectionEnd;
			final int after = Math.min(selectionEnd + n, text.length());

			return text.substring(before, after);
		}

		@Override
		public CharSequence getSelectedText(int flags)
		{
			return text.substring(selectionStart, selectionEnd);
		}

		@Override
		public int getCursorCapsMode(int reqModes)
		{
			return TextUtils.getCapsMode(text, selectionStart, reqModes);
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
		{
			if((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0)
			{
				monitorExtractedText = request;
			}
			else
			{
				monitorExtractedText = null;
			}
			return createExtractedText(request);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength)
		{
			// request to delete the whole buffer on both sides is ignored
			if(beforeLength == text.length() && beforeLength == afterLength)
			{
				return true;
			}

			// The text after the selection is deleted first, so selectionStart and the start-side
			// offsets still refer to the unchanged prefix. A composition bound inside the deleted
			// range collapses to selectionEnd.
			final int newEnd = clamp(selectionEnd + afterLength, selectionEnd, text.length());
			final int endDelta = newEnd - selectionEnd;
			if(compositionStart >= newEnd)
			{
				compositionStart -= endDelta;
			}
			else if(compositionStart > selectionEnd)
			{
				compositionStart = selectionEnd;
			}
			if(compositionEnd >= newEnd)
			{
				compositionEnd -= endDelta;
			}
			else if(compositionEnd > selectionEnd)
			{
				compositionEnd = selectionEnd;
			}
			text.delete(selectionEnd, newEnd);

			final int oldStart = selectionStart;
			// A beforeLength larger than the prefix deletes only down to 0. Composition bounds
			// strictly inside the deleted prefix move to newStart, and bounds at or after oldStart
			// shift left by startDelta.
			final int newStart = clamp(oldStart - beforeLength, 0, oldStart);
			final int startDelta = oldStart - newStart;
			selectionStart -= startDelta;
			selectionEnd -= startDelta;
			if(compositionStart > newStart && compositionStart < oldStart)
			{
				compositionStart = newStart;
			}
			else if(compositionStart >= oldStart)
			{
				compositionStart -= startDelta;
			}
			if(compositionEnd > newStart && compositionEnd < oldStart)
			{
				compositionEnd = newStart;
			}
			else if(compositionEnd >= oldStart)
			{
				compositionEnd -= startDelta;
			}
			text.delete(newStart, oldStart);

			// Marks the UTF-8 map stale, so notifyTextUpdate rebuilds the buffer and map for
			// native code.
			indexUtf8to16 = null;
			checkConsistency();
			notifyTextUpdate(true, true);
			return true;
		}

		@Override
		public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength)
		{
			final StringBuilder buffer = text;
			int newStart = selectionStart;
			// Counts code points and steps over surrogate pairs. An unpaired surrogate on either
			// side fails the call before anything is deleted. Deleting one code point before a
			// supplementary character removes 2 chars.
			for(int a = 0; a < beforeLength; a++)
			{
				if(newStart - 1 < 0) break;
				newStart--;
				final char next = buffer.charAt(newStart);
				if(!Character.isSurrogate(next)) continue;
				newStart--;
				if(newStart < 0 || !Character.isSurrogatePair(buffer.charAt(newStart), next))
				{
					return false;
				}
			}

			int newEnd = selectionEnd;
			for(int a = 0; a < afterLength && newEnd < buffer.length(); a++, newEnd++)
			{
				final char next = buffer.charAt(newEnd);
				if(!Character.isSurrogate(next)) continue;
				newEnd++;
				if(newEnd >= buffer.length() || !Character.isSurrogatePair(next, buffer.charAt(newEnd)))
				{
					return false;
				}
			}
			return deleteSurroundingText(selectionStart - newStart, newEnd - selectionEnd);
		}

		/**
		 * Replaces the composing region, or the selection if there is none, with the given text.
		 */
		@Override
		public boolean setComposingText(CharSequence seq, int newRelativeCursor)
		{
			int start = compositionStart;
			int end = compositionEnd;
			// An empty composition at 0 is the no-composition marker; in that case the selection
			// is replaced.
			if(start == 0 && end == 0)
			{
				start = selectionStart;
				end = selectionEnd;
			}

			// An edit that would exceed maxLength is dropped entirely but still reported as
			// handled.
			if(maxLength > 0 && (text.length() - (end - start) + seq.length()) > maxLength)
			{
				return true;
			}

			if(start == end)
			{
				text.insert(start, seq);
			}
			else
			{
				text.replace(start, end, seq.toString());
			}

			compositionStart = start;
			compositionEnd = start + seq.length();

			int cursor;
			// Positive positions count from the end of the new text, the others from its start.
			// Inserting "abc" at 3 puts the cursor at 6 for 1 and at 3 for 0.
			if(newRelativeCursor <= 0)
			{
				cursor = start + newRelativeCursor;
			}
			else
			{
				cursor = compositionEnd + newRelativeCursor - 1;
			}
			selectionStart = selectionEnd = clamp(cursor, 0, text.length());

			indexUtf8to16 = null;
			checkConsistency();
			notifyTextUpdate(true, true);
			return true;
		}

		/**
		 * Tracks the concept of composition changes within the internal text buffer.
		 */
		@Override
		public boolean setComposingRegion(int start, int end)
		{
			final int newStart = clamp(Math.min(start, end), 0, text.length());
			final int newEnd = clamp(Math.max(start, end), 0, text.length());
			if(newStart >= newEnd)
			{
				compositionStart = compositionEnd = 0;
			}
			else
			{
				compositionStart = newStart;
				compositionEnd = newEnd;
			}
			checkConsistency();
			notifyTextUpdate(false, true);
			return true;
		}

		/**
		 * Clears the composing region and publishes the state to native code.
		 */
		@Override
		public boolean finishComposingText()
		{
			compositionStart = compositionEnd = 0;
			notifyTextUpdate(false, true);
			return true;
		}

		/**
		 * Essentially a combination of {@link #finishComposingText} and {@link #setComposingText}.
		 */
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			// The batch makes the composing change and its finish publish a single update.
			beginBatchEdit();
			try
			{
				setComposingText(text, newCursorPosition);
				finishComposingText();
			}
			finally
			{
				endBatchEdit();
			}
			return true;
		}

		/**
		 * Commits the text of a completion; invokes {@link #commitText}.
		 */
		@Override
		public boolean commitCompletion(CompletionInfo completion)
		{
			if(completion == null) return false;
			final CharSequence text = completion.getText();
			if(text == null) return false;
			return commitText(text, 1);
		}

		/**
		 * Replaces the old text at the correction offset with the new text if it still matches.
		 */
		@Override
		public boolean commitCorrection(CorrectionInfo info)
		{
			if(info == null) return false;
			CharSequence oldText = info.getOldText();
			if(oldText == null) oldText = "";
			CharSequence text = info.getNewText();
			if(text == null) text = "";
			final int offset = clamp(info.getOffset(), 0, NativeInputProxyView.this.text.length());
			final int oldEnd = offset + oldText.length();

			// If the old text no longer matches at the offset, nothing changes and true is still
			// returned.
			if(oldEnd > NativeInputProxyView.this.text.length() ||
				!TextUtils.regionMatches(NativeInputProxyView.this.text, offset, oldText, 0, oldText.length()))
			{
				return true;
			}

			final int oldSelectionStart = selectionStart;
			final int oldSelectionEnd = selectionEnd;

			if(maxLength > 0 && (NativeInputProxyView.this.text.length() - oldText.length() + text.length()) > maxLength)
			{
				return true;
			}

			final int newEnd = offset + text.length();

			NativeInputProxyView.this.text.replace(offset, oldEnd, text.toString());

			int newSelectionStart;
			int newSelectionEnd;

			// Selection ends strictly inside the replaced range move to the end of the new text.
			// Ends at or after the old end shift by the change in length, so replacing 4 chars
			// with 5 at offset 0 moves an end at 6 to 7.
			if(oldSelectionStart > offset && oldSelectionStart < oldEnd)
			{
				newSelectionStart = newEnd;
			}
			else if(oldSelectionStart >= oldEnd)
			{
				newSelectionStart = oldSelectionStart - oldEnd + newEnd;
			}
			else
			{
				newSelectionStart = oldSelectionStart;
			}

			if(oldSelectionEnd > offset && oldSelectionEnd < oldEnd)
			{
				newSelectionEnd = newEnd;
			}
			else if(oldSelectionEnd >= oldEnd)
			{
				newSelectionEnd = oldSelectionEnd - oldEnd + newEnd;
			}
			else
			{
				newSelectionEnd = oldSelectionEnd;
			}

			selectionStart = newSelectionStart;
			selectionEnd = newSelectionEnd;
			indexUtf8to16 = null;
			checkConsistency();
			notifyTextUpdate(true, true);
			return true;
		}

		/**
		 * Sets the selection, clamped to the buffer.
		 */
		@Override
		public boolean setSelection(int start, int end)
		{
			final int newStart = clamp(Math.min(start, end), 0, text.length());
			final int newEnd = clamp(Math.max(start, end), 0, text.length());

			selectionStart = newStart;
			selectionEnd = newEnd;
			checkConsistency();
			notifyTextUpdate(true, true);
			return true;
		}

		@Override
		public boolean performEditorAction(int editorAction)
		{
			switch(editorAction)
			{
				// IME_ACTION_NONE queues nothing. NEXT and PREVIOUS have their own codes, and
				// every other action shares one.
				case EditorInfo.IME_ACTION_NONE:
					break;
				case EditorInfo.IME_ACTION_NEXT:
					activity.pendingShortcuts.addLast(306);
					break;
				case EditorInfo.IME_ACTION_PREVIOUS:
					activity.pendingShortcuts.addLast(307);
					break;
				default:
					activity.pendingShortcuts.addLast(303);
					break;
			}
			return true;
		}

		@Override
		public boolean performContextMenuAction(int id)
		{
			switch(id)
			{
				case android.R.id.copy:
				case android.R.id.copyUrl:
					activity.pendingShortcuts.addLast(301);
					break;
				case android.R.id.paste:
					activity.pendingShortcuts.addLast(302);
					break;
				case android.R.id.cut:
					activity.pendingShortcuts.addLast(300);
					break;
				case android.R.id.pasteAsPlainText:
					activity.pendingShortcuts.addLast(302);
					break;
				case android.R.id.selectAll:
					activity.pendingShortcuts.addLast(500);
					break;
				case android.R.id.undo:
					activity.pendingShortcuts.addLast(304);
					break;
				case android.R.id.redo:
					activity.pendingShortcuts.addLast(305);
					break;
				// Unknown menu ids are reported as not handled.
				default:
					return false;
			}
			return true;
		}

		/**
		 * Permit batching; updates are deferred until the outermost batch ends.
		 */
		@Override
		public boolean beginBatchEdit()
		{
			batchEdit++;
			return true;
		}

		@Override
		public boolean endBatchEdit()
		{
			// Never goes below 0, so an unmatched end is tolerated.
			batchEdit = Math.max(0, batchEdit - 1);

			final boolean batchOpen = batchEdit > 0;
			// publish deferred updates once the outermost batch has ended
			if(!batchOpen && (pendingUpdate || pendingJamUpdate))
			{
				notifyTextUpdate(pendingUpdate, pendingJamUpdate);
				pendingUpdate = false;
				pendingJamUpdate = false;
			}
			// True while an outer batch is still open.
			return batchOpen;
		}

		@Override
		public void closeConnection()
		{
			// Drops any deferred update; nothing is published for a closed connection.
			batchEdit = 0;
			pendingUpdate = false;
			pendingJamUpdate = false;
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event)
		{
			imm.dispatchKeyEventFromInputMethod(NativeInputProxyView.this, event);
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts)
		{
			return false;
		}

		/**
		 * Not supported.
		 */
		@Override
		public boolean reportFullscreenMode(boolean enabled)
		{
			return false;
		}

		/**
		 * Not supported.
		 */
		@Override
		public boolean setImeConsumesInput(boolean imeConsumesInput)
		{
			return false;
		}

		/**
		 * Not supported.
		 */
		@Override
		public boolean requestCursorUpdates(int cursorUpdateMode)
		{
			return false;
		}
	}
}
