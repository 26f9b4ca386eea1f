/*
 * Keeps the soft keyboard away from the time picker once the dialog's views exist. onStart walks
 * the decor view tree depth-first and sets FOCUS_BLOCK_DESCENDANTS on each TimePicker it finds.
 */
package cn.mivevex.doctor.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

/**
 * Time picker whose fields take no focus, so no soft keyboard opens; times are set by scrolling.
 */
public class NoKeyBoardTimePickerDialog extends TimePickerDialog {

	public NoKeyBoardTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The walk runs in onStart rather than the constructor, so the window's view hierarchy is
		// in place; it runs again each time the dialog starts.
		blockFocus(getWindow().getDecorView());
	}

	private void blockFocus(View view) {
		// The search stops at a TimePicker, since blocking on it already covers all of its
		// descendants.
		if (view instanceof TimePicker) {
			((TimePicker) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				blockFocus(group.getChildAt(i));
			}
		}
	}
}
