/*
 * Builds a focusable popup from share_popupwindow and routes its five platform buttons and its
 * cancel button to one onClick. Tapping any platform button sends the same plain-text ACTION_SEND
 * through the system chooser. Every click, including cancel, then dismisses the popup.
 */
package cn.mivevex.doctor.societywidget.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.mivevex.doctor.R;

/**
 * 分享弹窗：点击任一平台，把标题、内容和链接交给系统分享
 */
public class SharePopUpWindow extends PopupWindow implements View.OnClickListener {

	private Activity activity;
	private String title;
	private String content;
	private String shareUrl;

	public SharePopUpWindow(Activity activity, String title, String content,
			String imgUrl, String shareUrl) {
		super(activity);
		this.activity = activity;
		this.title = title;
		this.content = content;
		this.shareUrl = shareUrl;

		View view = View.inflate(activity, R.layout.share_popupwindow, null);
		view.findViewById(R.id.wechat).setOnClickListener(this);
		view.findViewById(R.id.wechat_circle).setOnClickListener(this);
		view.findViewById(R.id.qq).setOnClickListener(this);
		view.findViewById(R.id.qzone).setOnClickListener(this);
		view.findViewById(R.id.sina).setOnClickListener(this);
		view.findViewById(R.id.share_cancel).setOnClickListener(this);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable, with a background drawable set, lets a tap
		// outside the popup or the back key close it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	@Override
	public void onClick(View v) {
		// The platform buttons are not told apart; whichever one is tapped, the user picks the
		// target app in the chooser.
		if (v.getId() != R.id.share_cancel) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			// The three parts are joined on separate lines: for title "A", content "B" and link
			// "C" the text is "A\nB\nC". A null part shows up as the word "null" because of string
			// concatenation.
			intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + content + "\n"
					+ shareUrl);
			activity.startActivity(Intent.createChooser(intent, "分享到"));
		}
		// Runs after startActivity, so the popup closes whether a platform button or cancel was
		// tapped.
		dismiss();
	}
}
