package cn.mivevex.doctor;

import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

/** Reads the text of the app's toasts, which draw their text in idr_toast_layout. */
final class Toasts {

	static String latest() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		return ((TextView) toast.getView().findViewById(R.id.toast_msg)).getText().toString();
	}
}
