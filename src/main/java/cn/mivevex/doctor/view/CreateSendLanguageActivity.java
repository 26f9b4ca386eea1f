/*
 * Edits one common phrase and returns it to the calling screen as an activity result. initView
 * reads the "type", "position" and "content" extras to set the title and prefill the text. Save
 * checks that the text is between 1 and 200 characters, hides the keyboard and returns the text,
 * plus the position when one was passed, with RESULT_OK.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.KeyBoardUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 创建常用语
 */
public class CreateSendLanguageActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.save)
	private TextView save;
	@ViewInject(R.id.create_send_language)
	private EditText sendLanguage;
	/**
	 * -1 when no "position" extra was passed; the result then carries no position.
	 */
	private int position;

	@Override
	protected int initLayout() {
		return R.layout.activity_create_send_language;
	}

	@Override
	protected void initView() {
		int type = getIntent().getIntExtra("type", -1);
		if (type == -1) {
			// Without a "type" extra nothing below runs, so save keeps its layout visibility and
			// neither back nor save gets a click listener.
			return;
		} else {
			position = getIntent().getIntExtra("position", -1);
			String content = getIntent().getStringExtra("content");

			save.setVisibility(View.VISIBLE);
			// Any type other than 3 or 4 keeps the layout's default title.
			if (type == 3) {
				title.setText("增加常用语");
			} else if (type == 4) {
				title.setText("编辑常用语");
			}
			save.setText("保存");
			if (StringUtils.isEmpty(content)) {
				sendLanguage.setText("");
			}
			// Runs for every content value; a null content gives an empty field, because setText
			// treats null as empty.
			sendLanguage.setText(content);
			back.setOnClickListener(this);
			save.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			KeyBoardUtils.closeKeybord(sendLanguage, CreateSendLanguageActivity.this);
			this.finish();
			break;
		case R.id.save:
			if (StringUtils.isEmpty(sendLanguage.getText().toString())) {
				ToastUtils.show(this, "请填写常用语");
			} else if (sendLanguage.getText().toString().length() > 200) {
				ToastUtils.show(this, "常用语不能超过200字");
			} else {
				KeyBoardUtils.closeKeybord(sendLanguage,
						CreateSendLanguageActivity.this);
				Intent intent= new Intent();
				intent.putExtra("content", sendLanguage.getText().toString());
				// The position is echoed back only when the caller supplied one, so the caller can
				// match the result to the entry it came from.
				if (position != -1) {
					intent.putExtra("position", position);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
