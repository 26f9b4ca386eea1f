/*
 * Shows the logged-in doctor's profile and sends each editable item to its editor screen. initData
 * first paints the copy cached in IDRApplication, then upDate fetches fresh data from the server,
 * replaces the cache and repaints. setDate fills every view, including a two-row grid of expertise
 * chips built by createPertiseAreaTextView. Editor screens are opened for result, and
 * onActivityResult repaints from the application cache, which those screens update before
 * finishing.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.ExpandableTextView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.user_center_avatar)
	private CircleImageView mAvatar;// 头像
	@ViewInject(R.id.user_name)
	private TextView userName;// 医生名字
	@ViewInject(R.id.user_job)
	private TextView userJob;// 医生职称
	@ViewInject(R.id.user_gender)
	private ImageView userGender;// 医生性别
	@ViewInject(R.id.info_content)
	private ExpandableTextView content;// 描述
	@ViewInject(R.id.user_hospital)
	private TextView userHospital;// 坐诊医院
	@ViewInject(R.id.user_bank_number)
	private TextView userBankNumber;// 银行卡号
	@ViewInject(R.id.user_bank_place)
	private TextView userBankPlace;// 开户银行信息
	@ViewInject(R.id.certificates_image)
	private ImageView userCertificatesImage;// 资格证书
	@ViewInject(R.id.user_certificates_number)
	private TextView userCertificatesNumber;// 资格证书编号

	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;

	private UserManager userManager;

	private DoctorInfo doctorInfo;

	@ViewInject(R.id.doctor_good_at1)
	private LinearLayout goodAt1;
	@ViewInject(R.id.doctor_good_at2)
	private LinearLayout goodAt2;
	@ViewInject(R.id.doctor_good_at)
	private LinearLayout goodAtItem;

	@ViewInject(R.id.no_good_at)
	private TextView noGoodAtTv;

	/**
	 * Background colors for the expertise chips, picked by chip position.
	 */
	private int[] colors = { R.color.doctor_pertise_area_color1,
			R.color.doctor_pertise_area_color2, R.color.doctor_pertise_area_color3,
			R.color.doctor_pertise_area_color4, R.color.doctor_pertise_area_color5,
			R.color.doctor_pertise_area_color6 };
	/**
	 * Color passed in for blank filler chips that pad a row.
	 */
	private int colorWhite = android.R.color.white;

	@Override
	protected int initLayout() {
		return R.layout.activity_user_center;
	}

	@Override
	protected void initView() {
		title.setText("我的资料");

		mAvatar.setOnClickListener(this);
		content.setOnClickListener(this);
		userHospital.setOnClickListener(this);
		userBankNumber.setOnClickListener(this);
		userBankPlace.setOnClickListener(this);
		back.setOnClickListener(this);
		goodAtItem.setOnClickListener(this);
		userCertificatesImage.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		// The cached doctor is painted at once, before the network reply; it may be null on first
		// open.
		doctorInfo = IDRApplication.getInstance().getDoctor();
		if (doctorInfo != null) {
			setDate(doctorInfo.data.doctor);
		}
		// The server refresh runs whether or not a cached copy existed.
		upDate();
	}

	private void setDate(DoctorInfo.Doctor doctorMsg) {
		ImageUtil.displayNormalImgDoctor(doctorMsg.getAvatar(), mAvatar);
		userName.setText(doctorMsg.getName());
		userJob.setText(doctorMsg.getTitle());

		// Sex codes: 0 hides the icon, 1 shows the male icon, 2 the female icon; any other value
		// leaves the icon as it was.
		if (doctorMsg.getSex() == 0) {
			userGender.setVisibility(View.GONE);
		} else if (doctorMsg.getSex() == 1) {
			userGender.setImageResource(R.drawable.man);
		} else if (doctorMsg.getSex() == 2) {
			userGender.setImageResource(R.drawable.woman);
		}

		if (StringUtils.isEmpty(doctorMsg.getIntroduction())) {
			content.setText("请填写个人信息");
		} else {
			content.setText(doctorMsg.getIntroduction());
		}
		// The hospital label gets a suffix by review state (pending, passed, failed); a state
		// matching none of these leaves the old text.
		if (StringUtils.isEmpty(doctorMsg.getHospital())) {
			userHospital.setText("请填写坐诊医院");
		} else if (doctorMsg.getHospitalCheckResult() == Constants.CHECKING) {
			userHospital.setText(doctorMsg.getHospital() + "(审核中)");
		} else if (doctorMsg.getHospitalCheckResult() == Constants.CHECK_SUCCESS) {
			userHospital.setText(doctorMsg.getHospital() + "(审核通过)");
		} else if (doctorMsg.getHospitalCheckResult() == Constants.CHECK_FAIL) {
			userHospital.setText(doctorMsg.getHospital() + "(审核不通过)");
		}
		// The card number follows the same rule, using the bank review state.
		if (StringUtils.isEmpty(doctorMsg.getBankCard())) {
			userBankNumber.setText("请填写银行卡号");
		} else if (doctorMsg.getBankCheckResult() == Constants.CHECKING) {
			userBankNumber.setText(doctorMsg.getBankCard() + "(审核中)");
		} else if (doctorMsg.getBankCheckResult() == Constants.CHECK_SUCCESS) {
			userBankNumber.setText(doctorMsg.getBankCard() + "(审核通过)");
		} else if (doctorMsg.getBankCheckResult() == Constants.CHECK_FAIL) {
			userBankNumber.setText(doctorMsg.getBankCard() + "(审核不通过)");
		}
		if (StringUtils.isEmpty(doctorMsg.getOpeningBank())) {
			userBankPlace.setText("请填写开户银行信息");
		} else {
			userBankPlace.setText(doctorMsg.getOpeningBank());
		}

		userCertificatesNumber.setText(doctorMsg.getCertificateNumber());
		ImageUtil.displayNormalImg(doctorMsg.getCertificateUrl(), userCertificatesImage);

		String goodAtStr = doctorMsg.getExpertiseArea();
		// Both rows are cleared on every call so repeated repaints do not stack duplicate chips.
		goodAt1.removeAllViews();
		goodAt2.removeAllViews();
		if (goodAtStr == null || "".equals(goodAtStr)) {
			return;
		}
		if (goodAtStr == null || goodAtStr.length() <= 0)
			return;
		else {
			noGoodAtTv.setVisibility(View.GONE);
			// Full-width commas are normalized as in the editor, so both separators split items.
			goodAtStr = goodAtStr.replaceAll("，", ",");
			String[] pertiseArea = goodAtStr.split(",");

			// With three or fewer items only the first row is shown, padded with blank chips to
			// three cells so widths stay equal, e.g. two items give two chips and one blank.
			if (pertiseArea.length <= 3) {
				goodAt2.setVisibility(View.GONE);
				for (int i = 0; i < pertiseArea.length; i++) {
					TextView textView = createPertiseAreaTextView(pertiseArea[i],
							getResources().getColor(colors[i]));
					goodAt1.addView(textView);
				}

				for (int i = 0; i < 3 - pertiseArea.length; i++) {
					TextView textView = createPertiseAreaTextView("", colorWhite);
					goodAt1.addView(textView);
				}
			} else {
				// With more than three, items 0–2 go to row one and 3–5 to row two, and row two is
				// padded to six cells in total, e.g. four items give three plus one chip and two
				// blanks.
				goodAt2.setVisibility(View.VISIBLE);
				for (int i = 0; i < pertiseArea.length; i++) {
					TextView textView = createPertiseAreaTextView(pertiseArea[i],
							getResources().getColor(colors[i]));

					if (i < 3) {
						goodAt1.addView(textView);
					} else if (i >= 3 && i < 6) {
						goodAt2.addView(textView);
					}

				}
				for (int i = 0; i < 6 - pertiseArea.length; i++) {
					TextView textView = createPertiseAreaTextView("", colorWhite);
					goodAt2.addView(textView);
				}
			}
		}

	}

	private void upDate() {
		if (userManager == null) {
			userManager = new UserManager(UserCenterActivity.this);
		}
		userManager.getDoctorInfo(new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				// The reply replaces both the field and the application cache before the screen
				// repaints.
				Gson gson = new Gson();
				doctorInfo = gson.fromJson(result, DoctorInfo.class);
				IDRApplication.getInstance().setDoctor(doctorInfo);
				setDate(doctorInfo.data.doctor);
			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.user_center_avatar:
			Intent intent = new Intent(UserCenterActivity.this,
					UpdateUserPhotoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("doctorinfo", doctorInfo);
			intent.putExtras(bundle);
			// The avatar screen's reply also triggers a repaint through onActivityResult.
			intent.putExtra("settype", Constants.DOCTOR_AVATAR_PATH_REQUEST);
			startActivityForResult(intent, Constants.DOCTOR_AVATAR_PATH_REQUEST);
			break;

		case R.id.info_content:
			// The startPager argument is both settype and request code: 1 introduction, 2
			// hospital, 6 expertise, 3 bank card, matching the editor's cases.
			startPager(1);
			break;
		case R.id.user_hospital:
			startPager(2);
			break;
		case R.id.doctor_good_at:
			startPager(6);
			break;
		case R.id.user_bank_number:
			startPager(3);
			break;
		case R.id.user_bank_place:
			// The opening bank is edited in a separate bank-selection screen opened with request
			// code 0.
			Intent data = new Intent(UserCenterActivity.this,
					SelectBankNameActivity.class);
			Bundle bun = new Bundle();
			bun.putSerializable("doctorinfo", doctorInfo);
			data.putExtras(bun);
			startActivityForResult(data, 0);
			break;
		case R.id.certificates_image:
			// The certificate viewer opens only when a doctor and a certificate URL are present.
			if (doctorInfo == null || doctorInfo.data.doctor == null
					|| doctorInfo.data.doctor.getCertificateUrl() == null) {
				return;
			}
			Intent it = new Intent(UserCenterActivity.this, ShowChatImageActivity.class);
			it.putExtra("chatimage", doctorInfo.data.doctor.getCertificateUrl());
			startActivity(it);
			break;
		}
	}

	/**
	 * Sends the current doctorInfo and uses the same number as both settype and request code.
	 */
	private void startPager(int requestCode) {
		Intent intent = new Intent(UserCenterActivity.this,
				UpdateUserInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("doctorinfo", doctorInfo);
		intent.putExtras(bundle);
		intent.putExtra("settype", requestCode);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; any returning screen causes a repaint from the
		// cache that the editors update on success.
		doctorInfo = IDRApplication.getInstance().getDoctor();
		if (doctorInfo != null) {
			setDate(doctorInfo.data.doctor);
		}
	}

	public TextView createPertiseAreaTextView(String strs, int textColor) {
		// Zero width with weight 1 makes the chips in a row share its width equally, e.g. three
		// chips each take a third less their margins.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 2dp right margin is converted to pixels for the current screen density.
		params.rightMargin = StringUtils.dip2px(UserCenterActivity.this, 2);
		params.weight = 1;
		TextView textView = new TextView(UserCenterActivity.this);
		textView.setBackgroundColor(textColor);
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textView.setPadding(10, 5, 10, 5);
		// The size is given in raw pixels taken from a dimension resource, so it is not scaled
		// again.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.doctor_pertise_area_textview_size));
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setText(strs);
		textView.setLayoutParams(params);
		return textView;
	}
}
