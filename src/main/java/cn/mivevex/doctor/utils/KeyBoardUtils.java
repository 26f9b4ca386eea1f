/*
 * Helper that hides the soft keyboard through the system InputMethodManager service.
 */
package cn.mivevex.doctor.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtils {

	/**
	 * Hides the soft keyboard of editText's window.
	 */
	public static void closeKeybord(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
