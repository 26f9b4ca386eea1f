package cn.mivevex.doctor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.mivevex.doctor.R;

/**
 * The one loading dialog of the app. It needs an Activity to show on; with any other Context
 * nothing is shown. Dismissing when nothing shows does nothing.
 */
public class DialogUtil {

	private static Dialog progressDialog;

	public static void showProgess(Context context, int msgResId) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		dismissProgessDirectly();
		progressDialog = new Dialog(context, R.style.loading_dialog);
		progressDialog.setContentView(R.layout.dialog_loading);
		((TextView) progressDialog.findViewById(R.id.tv_loading)).setText(msgResId);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public static void dismissProgessDirectly() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// its window went away with its Activity
			}
			progressDialog = null;
		}
	}

	public static boolean isDialogShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}
}
