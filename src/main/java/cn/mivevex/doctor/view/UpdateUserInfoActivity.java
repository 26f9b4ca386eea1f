/*
 * Lets the doctor edit one text field of their profile, picked by the integer "settype" extra.
 * initData reads that type and the serialized DoctorInfo, then fills the title and the editor.
 * afterTextChanged keeps a remaining-character counter up to date. On save, onClick checks the
 * text by type and writes it into the doctor object. It then sends the whole object through
 * UserManager; on success it stores the object in IDRApplication and finishes with RESULT_OK so
 * the caller can redraw.
 */
package cn.mivevex.doctor.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

public class UpdateUserInfoActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener {
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.save)
	private TextView save;

	@ViewInject(R.id.update_userinfo_input_count)
	private TextView charCount;
	@ViewInject(R.id.update_userinfo_cancle)
	private ImageView clearCoent;

	@ViewInject(R.id.update_userinfo_edittext)
	private EditText content;

	/**
	 * Type codes handled here: 1 introduction, 2 hospital, 3 bank card, 4 opening bank, 6
	 * expertise; any other value leaves the editor unfilled and sets no field on save, though the
	 * profile is still sent.
	 */
	private int type;// 区分修改哪一项
	private DoctorInfo doctorInfo;

	/**
	 * Holds the editor text taken at save time; for bank cards it is trimmed before checking.
	 */
	private String result;

	private UserManager userManager;

	@Override
	protected int initLayout() {
		return R.layout.activity_update_userinfo;
	}

	@Override
	protected void initView() {
		save.setVisibility(View.VISIBLE);
		save.setText("保存");

		content.addTextChangedListener(this);

		clearCoent.setOnClickListener(this);
		save.setOnClickListener(this);
		back.setOnClickListener(this);

	}

	@Override
	protected void initData() {

		type = getIntent().getIntExtra("settype", 0);
		doctorInfo = (DoctorInfo) getIntent().getExtras().getSerializable(
				"doctorinfo");

		// Without a doctorInfo extra the editor stays unfilled and userManager is not created.
		if (doctorInfo != null) {
			switch (type) {
			case 1:
				title.setText(R.string.user_info);
				content.setText(doctorInfo.data.doctor.getIntroduction());
				break;
			case 2:
				title.setText(R.string.hospital);
				content.setText(doctorInfo.data.doctor.getHospital());
				break;
			case 3:
				title.setText(R.string.bank_number);
				content.setText(doctorInfo.data.doctor.getBankCard());
				break;
			case 4:
				title.setText(R.string.bank_place);
				content.setText(doctorInfo.data.doctor.getOpeningBank());
				break;
			case 6:
				title.setText(R.string.good_at);
				content.setHint(getResources().getString(R.string.hint_good_at));
				content.setText(doctorInfo.data.doctor.getExpertiseArea());
				break;
			default:
				break;
			}
			userManager = new UserManager(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Remaining count is measured against 200, e.g. 195 typed characters shows "5"; the toast
		// fires only when exactly 200 are typed.
		int count = 200 - s.toString().length();
		charCount.setText(count + "");

		if (count == 0) {
			ToastUtils.show(UpdateUserInfoActivity.this, "您输入的字数已满");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.update_userinfo_cancle:
			content.setText("");
			break;
		case R.id.save:
			result = content.getText().toString();
			// The blank check runs before any per-type check, so every type rejects empty input.
			if (StringUtils.isEmpty(result)) {
				ToastUtils.show(UpdateUserInfoActivity.this, "输入的内容不能为空");
				return;
			}

			switch (type) {
			case 1:
				doctorInfo.data.doctor.setIntroduction(result);
				break;
			case 2:
				doctorInfo.data.doctor.setHospital(result);
				// A changed hospital puts its review state back to CHECKING, so the user center
				// shows it as pending.
				doctorInfo.data.doctor.setHospitalCheckResult(Constants.CHECKING);
				break;
			case 3:
				result = result.trim();
				// After trimming, the input must be exactly 16 or 19 digits; inner spaces or
				// dashes fail the match.
				if (!result.matches("^(\\d{16}|\\d{19})$")) {
					ToastUtils.show(UpdateUserInfoActivity.this,
							"请输入正确的银行卡号！");
					return;
				}
				doctorInfo.data.doctor.setBankCard(result);
				// Changing the card number resets the shared bank review state to CHECKING.
				doctorInfo.data.doctor.setBankCheckResult(Constants.CHECKING);
				break;
			case 4:
				doctorInfo.data.doctor.setOpeningBank(result);
				// Changing the opening bank resets the same bank review state as the card number
				// does.
				doctorInfo.data.doctor.setBankCheckResult(Constants.CHECKING);
				break;
			case 6:
				// Full-width commas become ASCII commas so either can separate items, e.g. "心脏，血管"
				// becomes "心脏,血管" and splits into two items of length 2.
				result = result.replaceAll("，", ",");
				String[] s = result.split(",");
				// The item count is capped by Constants.GOOD_AT, then each item may have at most 5
				// characters; the stored string is the normalized one.
				if (s.length > Constants.GOOD_AT) {
					ToastUtils.show(UpdateUserInfoActivity.this, "擅长项最多为6个，每项不超过5个字");
					return;
				}
				for (int i = 0; i < s.length; i++) {
					if (s[i].length() > 5) {
						ToastUtils.show(UpdateUserInfoActivity.this,
								"擅长项最多为6个，每项不超过5个字");
						return;
					}
				}
				doctorInfo.data.doctor.setExpertiseArea(result);
				break;
			}

			// The full doctor object is sent, not only the field that changed.
			userManager.setDoctorInfo(doctorInfo.data.doctor,
					new IRequestListener() {

						@Override
						public void onSuccess(String result) {
							// The cache is updated only on success; UserCenterActivity repaints
							// from this cache in its onActivityResult.
							IDRApplication.getInstance().setDoctor(doctorInfo);
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public boolean onError(String error) {
							return false;
						}
					});
			break;
		}
	}
}
