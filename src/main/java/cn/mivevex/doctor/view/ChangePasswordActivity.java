/*
 * Lets the doctor change the account password. On commit it checks that all three fields are
 * filled and that the two new entries match, then sends the old and new password through
 * UserManager.changePassword. A success toasts, saves the new password in shared preferences under
 * "password" and closes the screen. The back icon just closes the screen.
 */
package cn.mivevex.doctor.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 医生修改密码
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.activity_change_pwd_old)
	private EditText oldPwd;
	@ViewInject(R.id.activity_change_pwd_new)
	private EditText newPwd;
	@ViewInject(R.id.activity_change_pwd_newsecond)
	private EditText newPwd2;
	@ViewInject(R.id.activity_change_pwd_commit)
	private Button commit;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	/**
	 * Created in initView; the commit branch of onClick depends on it, so initView must have run
	 * before any click arrives.
	 */
	private UserManager userManager;

	@Override
	protected int initLayout() {
		return R.layout.activity_change_pwd;
	}

	@Override
	protected void initView() {
		title.setText("密码修改");
		userManager = new UserManager(this);
		commit.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_change_pwd_commit:
			// Any empty field stops the request before the match check, so a missing field always
			// gets this toast rather than the mismatch one.
			if (IsEmpty(newPwd) || IsEmpty(newPwd2) || IsEmpty(oldPwd)) {
				ToastUtils.show(this, "请输入完整");
				return;
			} else {
				// Exact comparison with no trimming, so "abc" and "abc " count as different and
				// block the request.
				if (!newPwd.getText().toString()
						.equals(newPwd2.getText().toString())) {
					ToastUtils.show(this, "两次新密码输入不一样.请确认");
					return;
				} else {
					userManager.changePassword(oldPwd.getText().toString(),
							newPwd.getText().toString(), new IRequestListener() {

								@Override
								public void onSuccess(String result) {
									ToastUtils
											.show(ChangePasswordActivity.this,
													"密码修改成功");
									// The saved value is read from the field when the response
									// arrives, not copied when the request is sent.
									SpUtils.putString(
											ChangePasswordActivity.this,
											"password", newPwd.getText()
													.toString());
									finish();
								}

								@Override
								public boolean onError(String error) {
									// Nothing is shown here on failure; the screen stays open and
									// the fields keep their text.
									return false;
								}
							});
				}
			}
			break;
		case R.id.open_left_menu:
			finish();
			break;
		}
	}

	/**
	 * True for null or zero-length text; a field holding only spaces counts as filled, because
	 * TextUtils.isEmpty does not trim.
	 */
	public boolean IsEmpty(EditText edittext) {
		if (TextUtils.isEmpty(edittext.getText())) {
			return true;
		}
		return false;
	}
}
