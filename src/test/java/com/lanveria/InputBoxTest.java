/*
 * Opens the engine's text-input dialog through AppActivity.openIMEEdit on the GL thread and checks
 * the shown AppEditBoxDialog through Robolectric's latest-dialog shadow. The optional
 * inputEditExTable dictionary sets the layout, input mode, tips and minimum length. The dialog's
 * outcome is read back as the recorded nativeCloseIme argument: the text, a comma, then 1 for OK
 * or 0 for cancel. closeIMEEdit closes the box without that call.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;
import com.lanveria.made.AppEditBoxDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The engine's text input: openIMEEdit with the inputEditExTable options, and closeIMEEdit. */
@RunWith(AppTestRunner.class)
public class InputBoxTest {
	private GameTestHelper helper;

	@Before
	public void setUp() throws Exception {
		helper = GameTestHelper.start();
		// Clears the recorded engine calls so that the nativeCloseIme checks see only this test's
		// calls.
		helper.clear("engine");
	}

	/** The engine's part: the options (null = not set), then openIMEEdit on the GL thread. */
	private AppEditBoxDialog open(final String old, final String title, final int returnType, final int maxLength,
			final Object[] ex) throws Exception {
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				// The table is deleted on every open, so options from an earlier open cannot carry
				// over. A null ex therefore means that no options are set.
				AppActivity.dict_delete("inputEditExTable");
				if (ex != null) {
					// The array order is layoutEx, modeEx, inputTips, minLength, minLengthTips,
					// and the casts fail fast on a wrong order.
					AppActivity.dict_set_int("inputEditExTable", "layoutEx", (Integer) ex[0]);
					AppActivity.dict_set_int("inputEditExTable", "modeEx", (Integer) ex[1]);
					AppActivity.dict_set_string("inputEditExTable", "inputTips", (String) ex[2]);
					AppActivity.dict_set_int("inputEditExTable", "minLength", (Integer) ex[3]);
					AppActivity.dict_set_string("inputEditExTable", "minLengthTips", (String) ex[4]);
				}
				// inputMode 6 (single line), inputFlag 1 (sensitive)
				AppActivity.openIMEEdit(old, title, 6, 1, returnType, maxLength);
				return null;
			}
		});
		// Runs the posted work so the dialog exists before getLatestDialog is called.
		helper.idle();
		AppEditBoxDialog dialog = (AppEditBoxDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static EditText edit(AppEditBoxDialog dialog) {
		return (EditText) dialog.findViewById(R.id.editbox_input_edittext);
	}

	private void click(AppEditBoxDialog dialog, int id) {
		dialog.findViewById(id).performClick();
		helper.idle();
	}

	@Test
	public void okHandsTheTypedTextWithoutEmojiToTheEngine() throws Exception {
		// The initial "  Tom " is shown trimmed. returnType 2 sets the OK label checked below, and
		// minLength -1 sets no minimum.
		AppEditBoxDialog dialog = open("  Tom ", "昵称", 2, 10, new Object[] { 2, 0, "最多10个字", -1, "" });
		assertEquals("昵称", ((TextView) dialog.findViewById(R.id.editbox_title)).getText().toString());
		assertEquals("Tom", edit(dialog).getText().toString());
		assertEquals("发送", ((Button) dialog.findViewById(R.id.editbox_ok_button)).getText().toString());
		TextView tips = (TextView) dialog.findViewById(R.id.tv_inputtips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals("最多10个字", tips.getText().toString());

		// The surrogate pair and the trailing symbol are removed as they are set, so the field
		// holds "Joe" before OK is pressed.
		edit(dialog).setText("Jo\uD83D\uDE00e\u263A");
		assertEquals("Joe", edit(dialog).getText().toString());
		click(dialog, R.id.editbox_ok_button);

		assertFalse(dialog.isShowing());
		// OK hands over the text followed by ",1".
		assertEquals("Joe,1", helper.engine("nativeCloseIme"));
	}

	@Test
	public void shortTextShowsTheTipAndKeepsTheBoxOpenThenCancelHandsEmpty() throws Exception {
		// modeEx 1: digits in groups of four; the separators are not part of the text
		AppEditBoxDialog dialog = open("", "卡号", 1, 8, new Object[] { 1, 1, "", 6, "至少6位" });
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_inputtips).getVisibility());
		// Eight digits arrive in two edits and are regrouped into "1234 5678". The typed space in
		// "12 345" is dropped and the digits regrouped into "1234 5".
		edit(dialog).setText("12345");
		edit(dialog).append("678");
		assertEquals("1234 5678", edit(dialog).getText().toString());
		edit(dialog).setText("12 345");
		assertEquals("1234 5", edit(dialog).getText().toString());

		// Five digits are below minLength 6, so the tip is toasted, the box stays open and the
		// engine is not told.
		click(dialog, R.id.editbox_ok_button);
		assertEquals("至少6位", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertNull(helper.engine("nativeCloseIme"));

		click(dialog, R.id.editbox_cancel_button);
		assertFalse(dialog.isShowing());
		// Cancel hands over empty text followed by ",0", even though digits were typed.
		assertEquals(",0", helper.engine("nativeCloseIme"));
	}

	@Test
	public void aNumericPasswordBoxKeepsTheNumberKeyboardAndHidesTheText() throws Exception {
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_delete("inputEditExTable");
				// inputMode 2 (numeric), inputFlag 0 (password)
				AppActivity.openIMEEdit("", "支付密码", 2, 0, 1, 6);
				return null;
			}
		});
		helper.idle();
		EditText edit = edit((AppEditBoxDialog) ShadowDialog.getLatestDialog());
		// Only the class and variation bits are compared, so extra flags do not affect the check.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
				edit.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void withoutOptionsTheFullWidthBoxOpensAndCloseIMEEditClosesItSilently() throws Exception {
		// no inputEditExTable: full-width layout, no tips, no minimum; unknown return type hides OK
		AppEditBoxDialog dialog = open("abc", "", 9, 0, null);
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_inputtips).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.editbox_ok_button).getVisibility());
		assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				edit(dialog).getLayoutParams().width);

		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.closeIMEEdit();
				return null;
			}
		});
		helper.idle();
		assertFalse(dialog.isShowing());
		// Unlike OK and cancel, closing from the engine side makes no nativeCloseIme call.
		assertNull(helper.engine("nativeCloseIme"));
	}
}
