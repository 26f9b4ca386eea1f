package cn.mivevex.doctor.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Date picker whose fields take no focus, so no soft keyboard opens; dates are set by scrolling.
 */
public class NoKeyBoardDatePickerDialog extends DatePickerDialog {

	public NoKeyBoardDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		getDatePicker().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}
}
