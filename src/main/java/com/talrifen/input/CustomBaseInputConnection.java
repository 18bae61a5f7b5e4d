/*
 * Bridges an Android input method to a TalrifenView by turning each InputConnection callback into
 * imeAction messages: key down, key up, char, composition start and composition updates. The
 * status field records which callback ran last. commitText, setComposingText,
 * deleteSurroundingText and setComposingRegion mostly store text or counts and set status, and the
 * next sendKeyEvent reads that status to choose which messages to emit. resultText, composingText
 * and deleteCount carry data between these calls, and the view reads text back through getCompStr
 * and getResultStr. Several branches change behaviour by API level, by the keyboardName set from
 * outside, and by the device product type.
 */
package com.talrifen.input;

import android.os.Build;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import com.talrifen.common.SystemManager;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.view.TalrifenView;

import java.util.HashMap;

/**
 * Turns IME callbacks into imeAction calls on the TalrifenView, with a Status tracking which
 * callback ran last so that later calls can finish or undo its effect.
 */
public class CustomBaseInputConnection extends BaseInputConnection {
	private static final String LOG_TAG = "CustomBaseInputConnection";
	/**
	 * Static and false, so DebugLog calls in this class print nothing unless this is changed.
	 */
	private static boolean bDebug = false;

	/**
	 * Maps punctuation, digits and space to the integer codes used by ascii2keycode. A shifted and
	 * an unshifted character on the same key share one value, for example ';' and ':' both give
	 * 186, and '1' and '!' both give 49.
	 */
	private static final HashMap<Character, Integer> keycodeMap = new HashMap<Character, Integer>() {
		{
			put(';', 186);
			put(':', 186);
			put('=', 187);
			put('+', 187);
			put('`', 192);
			put('~', 192);
			put('!', 49);
			put('@', 50);
			put('#', 51);
			put('$', 52);
			put('%', 53);
			put('^', 54);
			put('&', 55);
			put('*', 56);
			put('(', 57);
			put(')', 48);
			put('_', 189);
			put('-', 189);
			put('/', 191);
			put('?', 191);
			put('[', 219);
			put('{', 219);
			put('\\', 220);
			put('|', 220);
			put(']', 221);
			put('}', 221);
			put('"', 222);
			put('\'', 222);
			put(',', 188);
			put('<', 188);
			put('.', 190);
			put('>', 190);

			put('0', 48);
			put('1', 49);
			put('2', 50);
			put('3', 51);
			put('4', 52);
			put('5', 53);
			put('6', 54);
			put('7', 55);
			put('8', 56);
			put('9', 57);
			put(' ', 32);
		}
	};

	/**
	 * Compared against fixed input method ids to turn on keyboard-specific workarounds. The empty
	 * default matches none of them, so no workaround runs until a name is set.
	 */
	private String keyboardName = "";

	public void setKeyboardName(String keyboardName) {
		this.keyboardName = keyboardName;
	}

	public enum Status {
		CommitText, SendKeyEvent, SetComposingText, FinishComposingText, DeleteSurroundingText, ComposingRegion, NONE
	}

	/**
	 * Committed text waiting for the view. getResultStr hands it out once and then empties it.
	 */
	private String resultText = "";
	private String composingText = "";
	/**
	 * Text from the last commitText call made outside a composition. sendKeyEvent in the
	 * CommitText state uses its first character, or all its characters, as the key to report.
	 */
	private String commitText = "";
	/**
	 * Characters the next composition message must replace. It is set by deleteSurroundingText and
	 * setComposingRegion, consumed by setComposingText or sendKeyEvent, and then reset to 0.
	 */
	private int deleteCount = 0;
	private TalrifenView targetView;
	/**
	 * Key code of the previous sendKeyEvent call. The check at the end of sendKeyEvent uses it so
	 * that a key-up right after left shift (59) does not force the SendKeyEvent state.
	 */
	private int lastPrevSendkeycode = 0;
	/**
	 * Composing text from the last setComposingText call. A later setComposingText adds its length
	 * to deleteCount when a composing region was set in between.
	 */
	private String lastComposingText = "";
	/**
	 * Set by setComposingRegion and cleared by the next setComposingText, which only then counts
	 * lastComposingText as text to replace.
	 */
	private boolean enterComposingRegion = false;

	CustomBaseInputConnection(TalrifenView targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		this.targetView = targetView;
	}

	/**
	 * Package-private so other classes in this package can read or set it directly, as well as
	 * through getStatus.
	 */
	Status status = Status.NONE;

	public Status getStatus() {
		return status;
	}

	/**
	 * Always ends in NONE and clears deleteCount. An open composition is first closed with a
	 * COMPOSITION message so the view does not keep a half-finished string.
	 */
	public void reset() {
		DebugLog(bDebug, "Enter reset()");
		deleteCount = 0;
		if (status == Status.SetComposingText) {
			targetView.imeAction(Constant.WM_IME_COMPOSITION, 0, 0x800L);
		}
		status = Status.NONE;
	}

	/**
	 * Unlike reset, this leaves status and deleteCount alone unless a composition is open.
	 */
	public void close() {
		DebugLog(bDebug, "Enter close()");
		if (status == Status.SetComposingText) {
			targetView.imeAction(Constant.WM_IME_COMPOSITION, 0, 0x800L);
			status = Status.NONE;
		}
	}

	/**
	 * Both entries are the composing text length, so the reported range starts and ends after the
	 * last composing character.
	 */
	public int[] getCompAttr() {
		int[] res = new int[2];
		res[0] = composingText.length();
		res[1] = composingText.length();
		DebugLog(bDebug, "getCompAttr() Start : " + res[0] + " End : " + res[1]);
		return res;
	}

	public int getCursorPos() {
		return 0;
	}

	public String getCompStr() {
		DebugLog(bDebug, "getCompStr: " + composingText);
		return composingText;
	}

	/**
	 * Read-once: a second call with no new commit in between returns "".
	 */
	public String getResultStr() {
		String result = resultText;
		resultText = "";
		return result;
	}

	/**
	 * Drops the state to NONE without sending any COMPOSITION message, unlike reset and close, and
	 * clears the shared editable through KeypadManager.
	 */
	public void completeCompositeChar() {
		DebugLog(bDebug, "completeCompositeChar");
		status = Status.NONE;
		KeypadManager.getInstance().clearEditable();
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		boolean ret = true;
		// While composing, the committed text replaces the composition and stays pending in
		// resultText. Status remains SetComposingText for non-empty text, so the next sendKeyEvent
		// finishes the composition. Empty text closes it at once with a keydown, composition and
		// keyup sequence and moves to NONE.
		if (status == Status.SetComposingText) {
			composingText = text.toString();
			resultText = text.toString();
			if (text.length() < 1) {
				targetView.imeAction(Constant.WM_KEYDOWN, 229, 0);
				targetView.imeAction(Constant.WM_IME_COMPOSITION, 0, 0x18L);
				targetView.imeAction(Constant.WM_KEYUP, 229, 0);
				status = Status.NONE;
			}
		} else if (status == Status.DeleteSurroundingText) {
			resultText = text.toString();
		} else {
			// Outside a composition the text is kept for the key events that follow. In the usual
			// flow, a newline committed here reaches sendCurrentText below with status CommitText,
			// so its ENTER key event produces VK_ENTER messages.
			commitText = text.toString();
			status = Status.CommitText;
		}

		printStatus("1commitText", text.toString());

		try {
			// This tests the text passed to this call. A newline on API 24+ is turned into key
			// events and never written to the editable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && text.toString().equals("\n")) {
				sendCurrentText(text.toString());
			} else {
				ret = super.commitText(text, newCursorPosition);
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
			ret = false;
		}

		printStatus("2commitText", text.toString());
		return ret;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		int befEditableLength = getEditable().length();
		boolean ret = false;

		printStatus("1setComposingText", text.toString());
		try {
			ret = super.setComposingText(text, newCursorPosition);
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}
		printStatus("2setComposingText", text.toString());

		// If the editable was empty before and is still empty, nothing was composed, so no IME
		// messages are sent.
		if (befEditableLength == 0 && getEditable().length() == 0) {
			return ret;
		}

		if (enterComposingRegion) {
			deleteCount += lastComposingText.length();
		}

		// deleteCount > 0 selects the flag that also asks the view to replace text. For example,
		// after setComposingRegion(3, 7) deleteCount is 4 and 0x218 is sent with 4.
		long flagCompInsertCompleted = 0x18;
		if (deleteCount > 0) {
			flagCompInsertCompleted = 0x218L;
		}

		composingText = text.toString();
		targetView.imeAction(Constant.WM_KEYDOWN, 229, 0);
		// The start-composition message is sent only on the first update of a composition. Later
		// updates while status is SetComposingText send only COMPOSITION.
		if (status != Status.SetComposingText) {
			targetView.imeAction(Constant.WM_IME_STARTCOMPOSITION, 0, 0);
		}

		targetView.imeAction(Constant.WM_IME_COMPOSITION, deleteCount, flagCompInsertCompleted);
		targetView.imeAction(Constant.WM_KEYUP, 229, 0);

		// Empty composing text ends the composition, so the next call starts over with a
		// start-composition message.
		if (composingText.length() > 0) {
			status = Status.SetComposingText;
		} else {
			status = Status.NONE;
		}

		// The pending delete applies to one update only and must be cleared so the next
		// composition step does not delete again.
		deleteCount = 0;
		lastComposingText = composingText;
		enterComposingRegion = false;

		return ret;
	}

	/**
	 * deleteCount becomes beforeLength minus afterLength, for example 2 for (2, 0) and 0 for (1,
	 * 1). The next sendKeyEvent in the DeleteSurroundingText state passes it on.
	 */
	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		DebugLog(bDebug, "deleteSurroundingText [beforeLength: " + beforeLength + ", afterLength: " + afterLength + "]");

		boolean ret = false;
		try {
			ret = super.deleteSurroundingText(beforeLength, afterLength);
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}
		deleteCount = beforeLength - afterLength;
		status = Status.DeleteSurroundingText;

		// For the three listed keyboard ids on API 14 and above, the delete is sent as one
		// backspace instead. deleteCount is cleared so the following sendKeyEvent sends no replace
		// count, and false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				(keyboardName.equals("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME") ||
					keyboardName.equals("com.android.inputmethod.latin/.LatinIME") ||
					keyboardName.equals("com.google.android.inputmethod.korean/.KoreanIme"))) {
			deleteCount = 0;
			targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_BACK, 0);
			targetView.imeAction(Constant.WM_CHAR, 8, 0);
			targetView.imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0);
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean finishComposingText() {
		DebugLog(bDebug, "finishComposingText: composingText = " + composingText + ", resultText = " + resultText
				+ ", commitText = " + commitText);

		if (status == Status.SetComposingText) {
			resultText = composingText;
		}
		deleteCount = 0;

		return super.finishComposingText();
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		DebugLog(bDebug, "sendKeyEvent: composingText = " + composingText + ", resultText = " + resultText
				+ ", commitText = " + commitText);

		int keycode = event.getKeyCode();
		DebugLog(bDebug, "sendKeyEvent keycode: " + keycode + " status: " + status + " editable: "
				+ getEditable().toString() + " commitText: \"" + commitText + "\"");

		// The first key event after setComposingRegion is swallowed whole. Only the state moves on
		// to SendKeyEvent.
		if (status == Status.ComposingRegion) {
			status = Status.SendKeyEvent;
			return true;
		}

		if (status == Status.SetComposingText) {
			// 59 and 60 are the platform's left and right shift key codes. A shifted key while
			// composing commits the composition, and a shift key by itself sends nothing.
			if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0 || keycode == 59) {
				if (keycode != 59 && keycode != 60) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (status != Status.SetComposingText) {
							targetView.imeAction(Constant.WM_KEYDOWN, ascii2keycode(commitText.charAt(0)), 0);
							targetView.imeAction(Constant.WM_CHAR, commitText.codePointAt(0), 0);

						} else {
							resultText = composingText;
							targetView.imeAction(Constant.WM_IME_COMPOSITION, 0, 0x800L);
						}
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						if (status != Status.SetComposingText) {
							targetView.imeAction(Constant.WM_KEYUP, ascii2keycode(commitText.charAt(0)), 0);
						}
					}
				}
			} else {
				// Any other key first commits a composition whose first code point is in the Basic
				// Multilingual Plane. Only when nothing was committed is a digit key sent as a
				// digit, or the soft keyboard reset for the two listed composing strings.
				if (composingText.length() > 0 && composingText.codePointAt(0) < 0x10000) {
					resultText = composingText;
					targetView.imeAction(Constant.WM_IME_COMPOSITION, 0, 0x800L);

				} else if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// KEYCODE_0 is 7, so 7 + ('0' - KEYCODE_0) = 48 = '0'; KEYCODE_9 (16) gives 57 =
						// '9'.
						targetView.imeAction(Constant.WM_KEYDOWN, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
						targetView.imeAction(Constant.WM_CHAR, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
					}
				} else if (composingText.equals("\u119E") || composingText.equals("\u11A2")) {
					KeypadManager.getInstance().resetSoftInputKeyboard();
				}

				if (keycode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_ENTER, 0);
						targetView.imeAction(Constant.WM_CHAR, 13, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0);
					}
				}


				// On the listed device models with the listed keyboard id, digit key-downs are
				// also sent here, whatever the branch above did.
				if ((SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320"))
						&& keyboardName.equals("com.lge.ime/.LgeImeImpl")) {
					if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							targetView.imeAction(Constant.WM_KEYDOWN, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
							targetView.imeAction(Constant.WM_CHAR, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
						}
					}
				}

				// The composition is treated as finished, so composingText is emptied and later
				// keys take the non-composing paths.
				status = Status.SendKeyEvent;
				composingText = "";
			}
		} else if (status == Status.CommitText) {
			if (keycode == KeyEvent.KEYCODE_DEL) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_BACK, 0);
					targetView.imeAction(Constant.WM_CHAR, 8, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0);
				}
			} else if (keycode == KeyEvent.KEYCODE_FORWARD_DEL) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_DELETE, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_DELETE, 0);
				}
			} else if (keycode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_ENTER, 0);
					targetView.imeAction(Constant.WM_CHAR, 13, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0);
				}
			} else if (keycode == KeyEvent.KEYCODE_TAB) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_TAB, 0);
					targetView.imeAction(Constant.WM_CHAR, 9, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_TAB, 0);
				}
			} else if (keycode == KeyEvent.KEYCODE_SHIFT_LEFT || keycode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
				// Shift keys alone are ignored
			} else {
				// A real key code is reported using the first committed character when there is
				// one. For example, commitText "a" gives key 65 ('a' - 32) and char 97; with no
				// committed text the raw Android key code is used for both.
				if (keycode != KeyEvent.KEYCODE_UNKNOWN) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN,
								commitText.length() > 0 ? ascii2keycode(commitText.charAt(0)) : keycode, 0);
						targetView.imeAction(Constant.WM_CHAR,
								commitText.length() > 0 ? commitText.codePointAt(0) : keycode, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP,
								commitText.length() > 0 ? ascii2keycode(commitText.charAt(0)) : keycode, 0);

					}
				} else {
					// ACTION_MULTIPLE with an unknown key carries a whole string. Each UTF-16 unit
					// gets a keydown and a char, with no keyup. For example, "ab" sends keydown
					// 65, char 97, keydown 66 and char 98.
					if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
						if (commitText.length() > 0) {
							if (commitText.codePointAt(0) < 0x10000) {
								for (int i = 0; i < commitText.length(); i++) {
									targetView.imeAction(Constant.WM_KEYDOWN,
											ascii2keycode(commitText.charAt(i)), 0);
									targetView.imeAction(Constant.WM_CHAR,
											commitText.length() > 0 ? commitText.codePointAt(i) : keycode, 0);
								}
							} else { // Characters outside the Basic Multilingual Plane
								for (int i = 0; i < commitText.length(); i++) {
									targetView.imeAction(Constant.WM_KEYDOWN, commitText.charAt(i), 0);
									targetView.imeAction(Constant.WM_CHAR, commitText.charAt(i), 0);
								}
							}

						}
						status = Status.SendKeyEvent;
					} else {
						// Any other unknown-key event hands the committed text to the view as a
						// finished composition, which the view then reads through getResultStr.
						resultText = commitText;
						if (commitText.length() > 0 && commitText.codePointAt(0) < 0x10000) {
							targetView.imeAction(Constant.WM_KEYDOWN, ascii2keycode(commitText.charAt(0)), 0);
							targetView.imeAction(Constant.WM_IME_STARTCOMPOSITION, 0, 0);
							targetView.imeAction(Constant.WM_IME_COMPOSITION, 0, 0x800L);
						}
						status = Status.SendKeyEvent;
					}
				}
			}
		} else if (status == Status.DeleteSurroundingText) {
			// Sends the delete held since deleteSurroundingText as one composition step. For
			// example, deleteCount 2 gives flag 0x800 | 0x200 = 0xA00 with count 2, while 0 sends
			// only 0x800.
			targetView.imeAction(Constant.WM_IME_STARTCOMPOSITION, 0, 0);

			long flagCompInsertCompleted = 0x800L;
			if (deleteCount > 0) {
				flagCompInsertCompleted |= 0x200L;
			}
			targetView.imeAction(Constant.WM_IME_COMPOSITION, deleteCount, flagCompInsertCompleted);

			deleteCount = 0;
			status = Status.SendKeyEvent;
		} else {
			// This shifted-key path is taken only for a status other than NONE and SendKeyEvent.
			// Plain key handling follows in the else part.
			if (status != Status.NONE &&
					status != Status.SendKeyEvent &&
					((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0 || keycode == 59)) {
				if (keycode != 59 && keycode != 60) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (commitText.length() > 0) {
							targetView.imeAction(Constant.WM_KEYDOWN, ascii2keycode(commitText.charAt(0)), 0);
							targetView.imeAction(Constant.WM_CHAR, commitText.codePointAt(0), 0);
						}
						else {
							int unicodeKeycode = event.getUnicodeChar();
							if (unicodeKeycode != 0) {
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									targetView.imeAction(Constant.WM_KEYDOWN, unicodeKeycode, 0);
									targetView.imeAction(Constant.WM_CHAR, unicodeKeycode, 0);
								} else if (event.getAction() == KeyEvent.ACTION_UP) {
									targetView.imeAction(Constant.WM_KEYUP, unicodeKeycode, 0);
								}
							}
						}
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						if (status != Status.SetComposingText && commitText.length() > 0) {
							targetView.imeAction(Constant.WM_KEYUP, ascii2keycode(commitText.charAt(0)), 0);
						}
					}
				}
			} else {
				// Delete keys become backspace or delete messages only when no composition is
				// pending. Otherwise they fall through to the branches below.
				if (keycode == KeyEvent.KEYCODE_DEL && composingText.length() == 0) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_BACK, 0);
						targetView.imeAction(Constant.WM_CHAR, 8, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0);
					}
				} else if (keycode == KeyEvent.KEYCODE_FORWARD_DEL && composingText.length() == 0) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_DELETE, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, Constant.VK_DELETE, 0);
					}
				} else if (keycode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_ENTER, 0);
						targetView.imeAction(Constant.WM_CHAR, 13, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0);
					}
				} else if (keycode == KeyEvent.KEYCODE_SPACE) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_SPACE, 0);
						targetView.imeAction(Constant.WM_CHAR, 32, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, Constant.VK_SPACE, 0);
					}
				} else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| keycode == KeyEvent.KEYCODE_DPAD_UP || keycode == KeyEvent.KEYCODE_DPAD_DOWN) { // 19 ~ 22
					// Moving the cursor while committed text is still pending resets the soft
					// keyboard before the mapped arrow code is sent.
					if (resultText.length() > 0) {
						KeypadManager.getInstance().resetSoftInputKeyboard();
					}

					int mappedKeycode = arrowkey2keycode(keycode);

					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, mappedKeycode, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, mappedKeycode, 0);
					}
				} else if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9) { // 7 ~ 16
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
						targetView.imeAction(Constant.WM_CHAR, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, keycode + ('0' - KeyEvent.KEYCODE_0), 0);
					}
				} else {
					// getUnicodeChar returns 0 for keys with no printable character, and those
					// keys send nothing. On API 28 and above only keydown and keyup are sent, with
					// no char message.
					int unicodeKeycode = event.getUnicodeChar();
					if (unicodeKeycode != 0) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							targetView.imeAction(Constant.WM_KEYDOWN, unicodeKeycode, 0);
							if(Build.VERSION.SDK_INT < 28  &&
									(!SystemManager.getProductType().contains("SHV-E330S") ||
									!keyboardName.equals("com.sec.android.inputmethod/.SamsungKeypad"))) {
								// No char event for the Samsung keypad on SHV-E330S
								targetView.imeAction(Constant.WM_CHAR, unicodeKeycode, 0);
							}
						} else if (event.getAction() == KeyEvent.ACTION_UP) {
							targetView.imeAction(Constant.WM_KEYUP, unicodeKeycode, 0);
						}

						// On the matched device models and product type, the editable is cleared
						// after each such key so committed characters do not collect there.
						if ((SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320"))
								&& keyboardName.equals("com.lge.ime/.LgeImeImpl")) {
							if (getEditable().length() > 0)
								KeypadManager.getInstance().clearEditable();
						} else if (SystemManager.getProductType().equals("PM66")) {
							if (getEditable().length() > 0)
								KeypadManager.getInstance().clearEditable();
						}
					}
				}
			}

			// Any key in these states ends a composition, so the composing text is dropped.
			composingText = "";
		}

		// A key-up with shift not held, and not right after a left-shift event, always leaves the
		// state at SendKeyEvent, whatever the branches above set.
		if (lastPrevSendkeycode != 59 && !event.isShiftPressed() && event.getAction() == KeyEvent.ACTION_UP) {
			status = Status.SendKeyEvent;
		}
		lastPrevSendkeycode = keycode;

		// The editable is cleared after every Enter key-up, so each line starts with an empty
		// buffer.
		if (keycode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			KeypadManager.getInstance().clearEditable();
		}

		return true;
	}

	/**
	 * Returns 0 for any code other than the four arrow keys. The only caller passes one of those
	 * four.
	 */
	private int arrowkey2keycode(int keycode) {
		int mappedKeycode = 0;
		if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
			mappedKeycode = 37;
		} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			mappedKeycode = 39;
		} else if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
			mappedKeycode = 38;
		} else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
			mappedKeycode = 40;
		}

		return mappedKeycode;
	}

	@Override
	public boolean setComposingRegion(int start, int end) {
		DebugLog(bDebug, "setComposingRegion [" + start + " " + end + "]");

		// The flag makes the next setComposingText count lastComposingText as text to replace.
		// That length is still non-zero only after the early return below, because the usual path
		// clears lastComposingText.
		enterComposingRegion = true;
		if (status == Status.SetComposingText) {
			resultText = composingText;
			composingText = "";
			targetView.imeAction(Constant.WM_IME_COMPOSITION, 0, 0x800L);

			if (SystemManager.getProductType().equals("PM66") && getEditable().length() > 0) {
				KeypadManager.getInstance().clearEditable();
			}
		} else if (status == Status.SendKeyEvent) {
			// On API 26 and 27 with the listed keyboard id, the region end is replaced by the last
			// composing text length and the method returns early. Status, deleteCount and
			// lastComposingText are then unchanged, so, for example, a last composition "ab" adds
			// 2 to deleteCount at the next setComposingText.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 &&
					keyboardName.equals("com.sec.android.inputmethod/.SamsungKeypad")) {
				if (lastComposingText.length() > 0) {
					return super.setComposingRegion(start, lastComposingText.length());
				}
			}
		}

		lastComposingText = "";
		// The region length becomes the number of characters to replace, for example 3 for (5, 8).
		deleteCount = end - start;

		// Only on the matched product type is the region passed to the base class. Elsewhere it is
		// kept only as deleteCount, false is returned, and the ComposingRegion state makes the
		// next key event be swallowed.
		if (SystemManager.getProductType().equals("PM66")) {
			return super.setComposingRegion(start, end);
		} else {
			status = Status.ComposingRegion;
			return false;
		}
	}

	/**
	 * Letters map to their uppercase character value: 'a' (97) gives 65, the same as 'A'. Other
	 * characters come from keycodeMap, and a character missing from it gives 229.
	 */
	public static int ascii2keycode(Character h) {
		int keycode = 0;

		if (h >= 'A' && h <= 'Z') {
			keycode = (int) h;
		} else if (h >= 'a' && h <= 'z') {
			keycode = h - 32;
		} else {
			if (keycodeMap.get(h) != null) {
				keycode = keycodeMap.get(h);
			}
		}

		if (keycode == 0) {
			keycode = 229;
		}

		return keycode;
	}

	private void printStatus(String method, String text) {
		String editable = getEditable().length() > 0 ? getEditable().toString() : "";
		DebugLog(bDebug, "method: " + method + " text: [" + text + "] editable: [" + editable + "]");
	}

	/**
	 * Called for a committed newline on API 24 and above. Each event goes through this class's own
	 * sendKeyEvent, so the current status decides the messages sent.
	 */
	private void sendCurrentText(String text) {
		final int N = text.length();

		if (N == 0) {
			return;
		}

		if (N == 1) {
			// If it's 1 character, we have a chance of being
			// able to generate the entire thing with key events...
			KeyCharacterMap keyCharacterMap = targetView.getKeyMap();
			if (keyCharacterMap == null) {
				keyCharacterMap = KeyCharacterMap.load(-1);
			}
			// getEvents returns null when the key map cannot type the text, and control then falls
			// through to the single string event below.
			KeyEvent[] events = keyCharacterMap.getEvents(text.toCharArray());
			if (events != null) {
				for (int i = 0; i < events.length; i++) {
					sendKeyEvent(events[i]);
				}
				return;
			}
		}

		// Otherwise, revert to the special key event containing
		// the actual characters.
		KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), text, -1, 0);
		sendKeyEvent(event);
	}

	public void DebugLog(boolean isDebug, String msg) {
		if (isDebug) {
			com.talrifen.util.Log.d(LOG_TAG, msg);
		}
	}

}
