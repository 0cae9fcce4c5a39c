/*
 * Shows a full-screen translucent dialog for entering one line of text and hands the result to
 * native code through AppActivity.nativeCloseIme on the Lua thread. The constructor only stores
 * its arguments. onCreate inflates one of two layouts, then maps the mode, flag and return-type
 * codes to an Android input type and IME options. It also attaches one text watcher chosen by the
 * extended mode, either an emoji filter or one of the digit-grouping formatters, and a length
 * filter widened to make room for their separators. Done, from the OK button or an IME action,
 * strips separators, enforces the minimum length and reports the text with 1; Cancel, from its
 * button or the Back key, reports an empty string with 0.
 */
package com.lanveria.made;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanveria.engineddz.Game;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.widget.CustomToastHelper;

public class AppEditBoxDialog extends Dialog
{
	/**
	 * Removes every character that isEmojiCharacter rejects and then moves the cursor to the end
	 * of the text.
	 */
	private class NoEmojiWatcher implements TextWatcher {

		private EditText mEditText;
		/**
		 * Holds the last filtered text so that the nested onTextChanged raised by its own setText
		 * sees an equal string and stops, instead of recursing.
		 */
		private String mLastStr = null;

		public NoEmojiWatcher(EditText editText) {
			mEditText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = s.toString();
			if (mLastStr == null || !mLastStr.equals(str)) {
				// filterEmoji returns the same string when nothing was removed, so setText runs
				// only after a real removal.
				mLastStr = filterEmoji(str);
				if (!mLastStr.equals(str)) {
					mEditText.setText(mLastStr);
					try {
						// Any failure to place the cursor is swallowed, and the text stays as
						// already set.
						mEditText.setSelection(mEditText.length());
					} catch (Exception e) {
					}
				}
			}
		}
	}

	// Groups the typed characters in blocks of four and keeps the cursor in place.
	private class NumberInputDivisionWatcher implements TextWatcher {

		private EditText mEditText;
		/**
		 * Holds the last formatted text; setText below re-enters onTextChanged with exactly this
		 * string, and the equality guard ends that nested pass.
		 */
		private String mLastStr = null;
		private static final char DEFAULT_SEPARATING_CHARACTER = ' ';
		private char mSeparatingCh = DEFAULT_SEPARATING_CHARACTER;

		public NumberInputDivisionWatcher(EditText editText, char separator) {
			mEditText = editText;
			mSeparatingCh = separator;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public char getSeparatingCh() {
			return mSeparatingCh;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String str = s.toString();
			if (mLastStr == null || !mLastStr.equals(str)) {
				// posi starts at the end of the inserted range in the raw text and is shifted into
				// the formatted text below; cursor keeps that raw index for comparison.
				int posi = start + count;
				int cursor = posi;
				int len = str.length();
				int moveDeleteIndex = -1;
				// A single-character backspace (before 1, count 0) past index 1 is handled
				// specially whenever the deleted character was a separator, or a separator is left
				// just before the deletion point; in both cases the character at start-1 is
				// dropped as well.
				if (mLastStr != null && before == 1 && count == 0 && start > 1) {
					if (mLastStr.charAt(start) == mSeparatingCh) {
						moveDeleteIndex = start - 1;
					} else if (str.charAt(start - 1) == mSeparatingCh) {
						moveDeleteIndex = start - 1;
					}
				}
				int filterCount = 0;
				int pastCount = 0;
				int aheadCount = 0;
				StringBuilder newText = new StringBuilder();
				// Runs one step past the end of the raw text, so a cursor at the very end is still
				// converted before the break.
				for (int i = 0; ; i++) {
					if (i == moveDeleteIndex) {
						// Deleting the separator itself also removes the character before it.
						// Example: removing the space in "1234 5678" at start 4 skips the "4",
						// giving "1235 678" with the cursor at 3.
						posi--;
						continue;
					} else if (i == cursor) {
						// When the raw cursor index is reached, posi gains the separators already
						// inserted ahead of it and loses the old ones removed. Example: "1234"
						// plus a typed "5" gives start 4, count 1, cursor 5, one separator
						// inserted, so posi becomes 6 in "1234 5".
						posi = posi + pastCount - aheadCount;
					}
					if (i >= len) {
						break;
					}
					char c = str.charAt(i);
					if (c != mSeparatingCh) {
						newText.append(c);
						filterCount++;
						// A separator follows every fourth kept character, but never after the
						// last one, so no separator trails the text.
						if (filterCount % 4 == 0 && i < len - 1) {
							// When the deletion point is the last raw character, the separator
							// just before it is skipped. Example: backspacing "5" in "1234 5"
							// leaves "1234 ", sets moveDeleteIndex 4, and yields "1234" with posi
							// 4.
							if (moveDeleteIndex == len - 1
									&& i == moveDeleteIndex - 1)
								continue;
							newText.append(mSeparatingCh);
							pastCount++;
						}

					} else {
						aheadCount++;
					}
				}
				mLastStr = newText.toString();
				mEditText.setText(mLastStr);
				try {
					// If posi falls outside the new text, the whole text is selected instead.
					mEditText.setSelection(posi);
				} catch (Exception e) {
					mEditText.selectAll();
				}
			}
		}

	}

	// Groups the typed digits as 3-4-4... and keeps the cursor in place.
	private class PhoneInputDivisionWatcher implements TextWatcher {

		private EditText mEditText;
		private String mLastStr = null;
		private static final char DEFAULT_SEPARATING_CHARACTER = ' ';
		private char mSeparatingCh = DEFAULT_SEPARATING_CHARACTER;

		public PhoneInputDivisionWatcher(EditText editText, char separator) {
			mEditText = editText;
			mSeparatingCh = separator;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public char getSeparatingCh() {
			return mSeparatingCh;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String str = s.toString();
			// Works like the four-character grouping watcher above; the only difference is where
			// separators go.
			if (mLastStr == null || !mLastStr.equals(str)) {
				int posi = start + count;
				int cursor = posi;
				int len = str.length();
				int moveDeleteIndex = -1;
				if (mLastStr != null && before == 1 && count == 0 && start > 1) {
					if (mLastStr.charAt(start) == mSeparatingCh) {
						moveDeleteIndex = start - 1;
					} else if (str.charAt(start - 1) == mSeparatingCh) {
						moveDeleteIndex = start - 1;
					}
				}
				int filterCount = 0;
				int pastCount = 0;
				int aheadCount = 0;
				StringBuilder newText = new StringBuilder();
				for (int i = 0; ; i++) {
					if (i == moveDeleteIndex) {
						posi--;
						continue;
					} else if (i == cursor) {
						posi = posi + pastCount - aheadCount;
					}
					if (i >= len) {
						break;
					}
					char c = str.charAt(i);
					if (c != mSeparatingCh) {
						newText.append(c);
						filterCount++;
						// (filterCount - 3) % 4 is zero after the 3rd, 7th, 11th kept character,
						// so eleven digits format as "138 1234 5678".
						if ((filterCount - 3) % 4 == 0 && i < len - 1) {
							if (moveDeleteIndex == len - 1
									&& i == moveDeleteIndex - 1)
								continue;
							newText.append(mSeparatingCh);
							pastCount++;
						}

					} else {
						aheadCount++;
					}
				}
				mLastStr = newText.toString();
				mEditText.setText(mLastStr);
				try {
					mEditText.setSelection(posi);
				} catch (Exception e) {
					mEditText.selectAll();
				}
			}
		}

	}

	/**
	 * Extended mode codes picked by selectInputModeEx, and extended layout codes picked by
	 * selectLayoutEx.
	 */
	public static final int EX_INPUT_TYPE_NOT_USE = 0;
	public static final int EX_INPUT_TYPE_NUMBER = 1;
	public static final int EX_INPUT_TYPE_PHONE_NUMBER = 2;
	public static final int EX_LAYOUT_LINEARLAYOUT_FULL_WIDTH = 1;
	public static final int EX_LAYOUT_RELATIVELAYOUT_NOT_FULL_WIDTH = 2;

	/**
	 * Input flag codes, translated to InputType bits in onCreate; the password codes also install
	 * a restricted key listener.
	 */
	public static final int kEditBoxInputFlagInitialCapsAllCharacters = 4;

	public static final int kEditBoxInputFlagInitialCapsSentence = 3;

	public static final int kEditBoxInputFlagInitialCapsWord = 2;

	public static final int kEditBoxInputFlagPassword = 0;

	public static final int kEditBoxInputFlagSensitive = 1;

	public static final int kEditBoxInputFlagVisiblePassword = 5;

	/**
	 * Input mode codes, translated in onCreate into the InputType class and variation.
	 */
	public static final int kEditBoxInputModeAny = 0;

	public static final int kEditBoxInputModeDecimal = 5;

	public static final int kEditBoxInputModeEmailAddr = 1;

	public static final int kEditBoxInputModeNumeric = 2;

	public static final int kEditBoxInputModePhoneNumber = 3;

	public static final int kEditBoxInputModeSingleLine = 6;

	public static final int kEditBoxInputModeUrl = 4;

	/**
	 * Return-key codes; each one picks an IME action and the label of the OK button.
	 */
	public static final int kKeyboardReturnTypeDefault = 0;

	public static final int kKeyboardReturnTypeDone = 1;

	public static final int kKeyboardReturnTypeGo = 4;

	public static final int kKeyboardReturnTypeSearch = 3;

	public static final int kKeyboardReturnTypeSend = 2;

	private View mCancelButton;
	private EditText mInputEditText;
	/**
	 * Both are filled in onCreate, and their OR becomes the field's input type and the value the
	 * password key listener reports.
	 */
	private int mInputFlagConstraints;
	private int mInputModeContraints;
	private TextView mInputTipsTextView;
	private boolean mIsMultiline;
	private final String mMessage;
	private Button mOkButton;
	private TextView mTextViewTitle;
	private final String mTitle;
	private final int mInputMode;
	private final int mInputFlag;
	private final int mReturnType;
	private final int mMaxLength;
	private int mLayoutTypeEx;
	private int mInputModeEx;


	public static final String EX_DICT_TABLE_NAME = "inputEditExTable";
	public static final String EX_DICT_KEY_LAYOUTEX = "layoutEx";
	public static final String EX_DICT_KEY_MODEEX = "modeEx";
	public static final String EX_DICT_KEY_INPUTTIPS = "inputTips";
	public static final String EX_DICT_KEY_MINLENGTH = "minLength";
	public static final String EX_DICT_KEY_MINLENGTHTIPS = "minLengthTips";
	private final String mInputTips;
	/**
	 * Values of zero or below disable the minimum-length check, and so does empty mMinLengthTips.
	 */
	private final int mMinLength;
	private final String mMinLengthTips;

	public AppEditBoxDialog(Context context, String title,
			String inputMessage, int inputMode, int inputFlag,
			int returnType, int maxLength) {
		// Defaults give the not-full-width layout, the emoji filter, no tips, and a minimum length
		// of -1, so no minimum-length check is made.
		this(context, title, inputMessage, inputMode, inputFlag, returnType, maxLength, EX_LAYOUT_RELATIVELAYOUT_NOT_FULL_WIDTH, EX_INPUT_TYPE_NOT_USE, "", -1, "");		
	}

	/**
	 * Removes all spaces so that the grouping separators inserted by the watchers are not returned
	 * or counted. The watchers are always built with ' ' as the separator.
	 */
	private String checkInputModeEx(String res)
	{
		String result = res;

		switch (mInputModeEx) {
		case EX_INPUT_TYPE_NOT_USE:
			break;
		case EX_INPUT_TYPE_NUMBER:
			result = res.replaceAll(String.valueOf(' '), "");
			break;
		case EX_INPUT_TYPE_PHONE_NUMBER:
			result = res.replaceAll(String.valueOf(' '), "");
			break;
		default:
			break;
		}

		return result;		
	}

	private void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);	
	}

	public AppEditBoxDialog(Context context, String title,
			String inputMessage, int inputMode, int inputFlag,
			int returnType, int maxLength,
			int layoutTypeEx, int modeEx, String inputTips, int minLength, String minLengthTips) {
		// The theme gives a fullscreen translucent window without a title bar; the dim background
		// is set later in onCreate.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mTitle = title;
		// The initial text is trimmed here, so a null inputMessage fails at construction.
		mMessage = inputMessage.trim();
		mInputMode = inputMode;
		mInputFlag = inputFlag;
		mReturnType = returnType;
		mMaxLength = maxLength;

		mLayoutTypeEx = layoutTypeEx;
		mInputModeEx = modeEx;
		mInputTips = inputTips;
		mMinLength = minLength;
		mMinLengthTips = minLengthTips;
	}

	/**
	 * Keeps only the characters isEmojiCharacter accepts. It returns source itself when source is
	 * empty or nothing was removed, and a new string otherwise.
	 */
	public static String filterEmoji(String source) {
		StringBuilder buf = null;
		for (int i = 0; i < source.length(); i++) {
			char codePoint = source.charAt(i);
			if (isEmojiCharacter(codePoint)) {
				if (buf == null) {
					buf = new StringBuilder(source.length());
				}
			} else {
				if (buf == null) {
					buf = new StringBuilder(source.length());
				}
				buf.append(codePoint);
			}
		}
		if (buf == null) {
			return source;
		} else {
			if (buf.length() == source.length()) {
				return source;
			} else {
				return buf.toString();
			}
		}
	}

	private void inputCancel()
	{
		// Cancel reports an empty string with status 0 on the Lua thread before the keyboard and
		// dialog are closed.
		AppActivity.mActivity.runOnLuaThread(new Runnable(){
			@Override
			public void run() {
				AppActivity.nativeCloseIme("", 0);
			}
		});
		closeKeyboard();
		dismiss();
	}

	private void inputDone() 
	{
		// Separators are stripped first, so the length check counts only the characters actually
		// typed.
		final String returnStr = checkInputModeEx(mInputEditText.getText().toString());
		// A text that is too short shows the tip as a toast and returns early, so the dialog stays
		// open for correction.
		if (mMinLength > 0 && !TextUtils.isEmpty(mMinLengthTips) && returnStr.length() < mMinLength) {
			CustomToastHelper.showToast(getContext(), mMinLengthTips);
			return;
		}

		// Here the dialog closes before the text is reported with status 1, the reverse of the
		// order in inputCancel.
		closeKeyboard();
		dismiss();

		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.nativeCloseIme(returnStr, 1);
			}
		});		

	}

	// Surrogate halves and U+263A count as emoji; ordinary text characters do not.
	private static boolean isEmojiCharacter(char codePoint) {
		return !((codePoint == 0x0)
				|| (codePoint == 0x9) 
				|| (codePoint == 0xA)
				|| (codePoint == 0xD) 
				|| ((codePoint >= 0x20) && (codePoint <= 0xD7FF) && (codePoint != 0x263A))
				|| ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));
	}

	private void openKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInputEditText, 0);    			
	}

	/**
	 * Exactly one watcher is attached; unknown codes fall back to the emoji filter like
	 * EX_INPUT_TYPE_NOT_USE.
	 */
	private void selectInputModeEx(int modeEx)
	{
		switch (modeEx) {
		case EX_INPUT_TYPE_NOT_USE:
			mInputEditText.addTextChangedListener(new NoEmojiWatcher(mInputEditText));
			break;
		case EX_INPUT_TYPE_NUMBER:
			mInputEditText.addTextChangedListener(new NumberInputDivisionWatcher(mInputEditText, ' '));
			break;
		case EX_INPUT_TYPE_PHONE_NUMBER:
			mInputEditText.addTextChangedListener(new PhoneInputDivisionWatcher(mInputEditText, ' '));
			break;
		default:
			mInputEditText.addTextChangedListener(new NoEmojiWatcher(mInputEditText));
			break;
		}
	}

	/**
	 * Must run before any other setup in onCreate, because the two layout methods are what assign
	 * the view fields.
	 */
	private void selectLayoutEx(int layoutTypeEx)
	{
		switch (layoutTypeEx) {
		case EX_LAYOUT_LINEARLAYOUT_FULL_WIDTH:
			useLinearLayoutFullWidth();
			break;
		case EX_LAYOUT_RELATIVELAYOUT_NOT_FULL_WIDTH:
			useRelativeLayoutNotFullWidth();
			break;
		default:
			useLinearLayoutFullWidth();
			break;
		}
	}

	private void setBtnsOnclickListener()
	{
		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputDone();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputCancel();
			}
		});
	}

	private void setExtraKeyListener()
	{
		// For both password flags, typing is limited to ASCII digits and letters.
		if (mInputFlag == kEditBoxInputFlagVisiblePassword || mInputFlag == kEditBoxInputFlagPassword) {
			mInputEditText.setKeyListener(new NumberKeyListener() {
				private final char[] chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
						.toCharArray();

				protected char[] getAcceptedChars() {
					return chars;
				}

				// setKeyListener replaces the field's input type with this value, so it returns
				// the same combination that onCreate set.
				public int getInputType() {
					return mInputModeContraints | mInputFlagConstraints;
				}
			});
		}
	}

	/**
	 * Widens the length limit by the number of separators a full entry will contain, so mMaxLength
	 * counts digits only.
	 */
	private void setInputMaxLength()
	{
		if (mMaxLength > 0) {
			int newMaxLength = mMaxLength;
			switch (mInputModeEx) {
			case EX_INPUT_TYPE_NUMBER:
				if (newMaxLength > 4) {
					// Four-digit groups: 16 digits need (16 - 1) / 4 = 3 separators, so the limit
					// becomes 19; 4 digits or fewer need none.
					newMaxLength = newMaxLength + (mMaxLength-1)/4;
				}
				break;
			case EX_INPUT_TYPE_PHONE_NUMBER:
				if (newMaxLength > 3) {
					// 3-4-4 groups: 11 digits need 11 / 4 = 2 separators, so the limit becomes 13;
					// 7 digits need 1, giving "123 4567" in 8.
					newMaxLength = newMaxLength + mMaxLength/4;
				}
				break;
			default:
				break;
			}
			mInputEditText.setFilters(new  InputFilter[] {
					new  InputFilter.LengthFilter(newMaxLength)
			});
		}		
	}

	private void setInputTips()
	{
		if (TextUtils.isEmpty(mInputTips)) {
			mInputTipsTextView.setVisibility(View.GONE);
		}else {
			mInputTipsTextView.setText(mInputTips);
			mInputTipsTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both layout methods bind the same view ids, so every later step works with either layout.
	 */
	private void useLinearLayoutFullWidth()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View v = inflater.inflate(R.layout.lanveria_iddz_editbox_dialog_layout_full_width, null);
		mTextViewTitle = (TextView) v.findViewById(R.id.editbox_title);
		mInputEditText = (EditText) v.findViewById(R.id.editbox_input_edittext);
		mOkButton = (Button) v.findViewById(R.id.editbox_ok_button);
		mCancelButton = v.findViewById(R.id.editbox_cancel_button);
		mInputTipsTextView = (TextView) v.findViewById(R.id.tv_inputtips);

		setContentView(v);
	}

	private void useRelativeLayoutNotFullWidth()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View v = inflater.inflate(R.layout.lanveria_iddz_editbox_dialog_layout_not_full, null);
		mTextViewTitle = (TextView) v.findViewById(R.id.editbox_title);
		mInputEditText = (EditText) v.findViewById(R.id.editbox_input_edittext);
		mOkButton = (Button) v.findViewById(R.id.editbox_ok_button);
		mCancelButton = v.findViewById(R.id.editbox_cancel_button);
		mInputTipsTextView = (TextView) v.findViewById(R.id.tv_inputtips);

		setContentView(v);
	}

	/**
	 * Closes without reporting anything to native code, unlike inputCancel and inputDone.
	 */
	public void close()
	{
		closeKeyboard();
		dismiss();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Half-transparent black, dimming whatever lies behind the dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		selectLayoutEx(mLayoutTypeEx);

		// inputImeType is read again after the flag is added, so every later setImeOptions call
		// keeps IME_FLAG_NO_EXTRACT_UI.
		int inputImeType = mInputEditText.getImeOptions();
		mInputEditText.setImeOptions(inputImeType | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		inputImeType = mInputEditText.getImeOptions();

		// A mode code outside this switch leaves mInputModeContraints at its default of 0.
		switch (mInputMode)
		{
		case kEditBoxInputModeAny:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;

		case kEditBoxInputModeEmailAddr:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;

		case kEditBoxInputModeNumeric:
			mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;

		case kEditBoxInputModePhoneNumber:
			mInputModeContraints = InputType.TYPE_CLASS_PHONE;
			break;

		case kEditBoxInputModeUrl:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;

		case kEditBoxInputModeDecimal:
			mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;

		case kEditBoxInputModeSingleLine:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT;
			break;
		}

		if (mIsMultiline)
		{
			mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}

		// A number field keeps its class under the password flags: TEXT | NUMBER would be the
		// date/time class.
		boolean isNumberClass = (mInputModeContraints & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
		switch(mInputFlag)
		{
		case kEditBoxInputFlagPassword:
			mInputFlagConstraints = isNumberClass
			? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
			break;

		case kEditBoxInputFlagSensitive:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			break;

		case kEditBoxInputFlagInitialCapsWord:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;

		case kEditBoxInputFlagInitialCapsSentence:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;

		case kEditBoxInputFlagInitialCapsAllCharacters:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;

		case kEditBoxInputFlagVisiblePassword:
			// A numeric field gets no extra bits for a visible password; its digits are already
			// shown.
			mInputFlagConstraints = isNumberClass
			? 0 : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			break;
		}

		// setExtraKeyListener must come after this line, because its listener reports the same
		// combined value.
		mInputEditText.setInputType(mInputModeContraints | mInputFlagConstraints);

		setExtraKeyListener();

		// Starts at the done label, which the default return type and any unknown codes keep.
		int inputButtonText = R.string.lanveria_btn_done;
		switch (mReturnType) {
		case kKeyboardReturnTypeDefault:
			mInputEditText.setImeOptions(inputImeType | EditorInfo.IME_ACTION_NONE);
			inputButtonText = R.string.lanveria_btn_done;
			break;

		case kKeyboardReturnTypeDone:
			mInputEditText.setImeOptions(inputImeType | EditorInfo.IME_ACTION_DONE);
			inputButtonText = R.string.lanveria_btn_done;

			break;

		case kKeyboardReturnTypeGo:
			mInputEditText.setImeOptions(inputImeType | EditorInfo.IME_ACTION_GO);
			inputButtonText = R.string.lanveria_btn_go;

			break;

		case kKeyboardReturnTypeSearch:
			mInputEditText.setImeOptions(inputImeType | EditorInfo.IME_ACTION_SEARCH);
			inputButtonText = R.string.lanveria_btn_search;

			break;

		case kKeyboardReturnTypeSend:
			mInputEditText.setImeOptions(inputImeType | EditorInfo.IME_ACTION_SEND);
			inputButtonText = R.string.lanveria_btn_send;

			break;

		// An unknown return code hides the OK button, leaving the IME action, the editor action
		// listener and Back as the ways to finish.
		default:
			mInputEditText.setImeOptions(inputImeType | EditorInfo.IME_ACTION_NONE);
			mOkButton.setVisibility(View.GONE);
		}

		mOkButton.setText(getContext().getResources().getString(inputButtonText));

		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				mInputEditText.requestFocus();
				// The text is set after the watchers are attached in onCreate, so the initial
				// message is filtered or grouped too. Selecting all of it lets the first keystroke
				// replace it.
				mInputEditText.setText(mMessage);
				Selection.selectAll(mInputEditText.getText());
				// The keyboard is requested 10 ms later on the Game handler rather than directly
				// inside onShow.
				Game.getGameHandler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						openKeyboard();					
					}
				}, 10);

			}
		});

		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Any real IME action submits. IME_NULL, which comes from the Enter key, submits
				// only with an ACTION_DOWN event; a null event or any other action returns false
				// and is not consumed.
				if ((actionId == EditorInfo.IME_NULL) && ((actionId != EditorInfo.IME_NULL) || (event == null) || (event.getAction() != KeyEvent.ACTION_DOWN)))
				{
					return false;
				}

				inputDone();
				return true;
			}
		});

		mInputEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The Back key cancels the input, and the event is consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					inputCancel();
					return true;
				}
				return false;
			}
		});

		setBtnsOnclickListener();    		
		// The watcher is attached after the buttons and before the length filter, and both come
		// before onShow sets the initial text.
		selectInputModeEx(mInputModeEx);
		setInputMaxLength();
		setInputTips();

		// The title is set last; a null title is passed straight to setText.
		mTextViewTitle.setText(mTitle);
	}
}
