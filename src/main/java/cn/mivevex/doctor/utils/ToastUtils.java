/*
 * Shows a short toast centred on screen with a custom view holding the message; the int overload
 * resolves a string resource and passes it on.
 */
package cn.mivevex.doctor.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.mivevex.doctor.R;

/**
 * Short toast drawn from idr_toast_layout.
 */
public class ToastUtils {

	public static void show(Context context, String msg) {
		// Using the application context for the inflater and the Toast means the toast holds no
		// reference to the caller's Activity.
		Context appContext = context.getApplicationContext();
		View view = LayoutInflater.from(appContext).inflate(R.layout.idr_toast_layout, null);
		TextView text = (TextView) view.findViewById(R.id.toast_msg);
		text.setText(msg);
		Toast toast = new Toast(appContext);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}
}
