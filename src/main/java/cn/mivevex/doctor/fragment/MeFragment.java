/*
 * Shows the signed-in doctor's profile and lets each row open the screen that edits it. initView
 * draws at once from the copy held by IDRApplication, then upDate fetches a fresh copy from the
 * server, stores it back in the application and redraws. setDate turns one doctor record into
 * text, status suffixes, images and expertise tags. Each tap goes through onClick, which opens an
 * editor with the current record and a request code. onActivityResult then redraws from whatever
 * copy the application holds. All paths share the doctorInfo field and the application copy.
 */
package cn.mivevex.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.SelectBankNameActivity;
import cn.mivevex.doctor.view.SettingActivity;
import cn.mivevex.doctor.view.ShowChatImageActivity;
import cn.mivevex.doctor.view.UpdateUserInfoActivity;
import cn.mivevex.doctor.view.UpdateUserPhotoActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.ExpandableTextView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MeFragment extends BaseFragment implements OnClickListener {

	private RelativeLayout meFragment;

	@ViewInject(R.id.user_center_avatar)
	private CircleImageView mAvatar;

	@ViewInject(R.id.setting)
	private TextView setting;

	@ViewInject(R.id.user_center_title)
	private TextView title;

	@ViewInject(R.id.info_content)
	private ExpandableTextView content;

	@ViewInject(R.id.user_bank_number)
	private TextView userBankNumber;

	@ViewInject(R.id.user_bank_place)
	private TextView userBankPlace;

	@ViewInject(R.id.user_hospital)
	private TextView userHospital;

	@ViewInject(R.id.user_name)
	private TextView userName;

	@ViewInject(R.id.user_certificates_number)
	private TextView userCertificatesNumber;

	@ViewInject(R.id.doctor_good_at1)
	private LinearLayout goodAt1;
	@ViewInject(R.id.doctor_good_at2)
	private LinearLayout goodAt2;

	@ViewInject(R.id.user_gender)
	private ImageView userGender;

	@ViewInject(R.id.certificates_image)
	private ImageView userCertificatesImage;

	@ViewInject(R.id.doctor_good_at)
	private LinearLayout goodAtItem;

	@ViewInject(R.id.no_good_at)
	private TextView noGoodAtTv;

	private DoctorInfo doctorInfo;

	private UserManager userManager;
	
	/**
	 * Six background colours, one per expertise tag position; the many-tags branch also stops at
	 * this length, so at most six tags are drawn.
	 */
	private int[] colors = new int[] { R.color.doctor_pertise_area_color1,
			R.color.doctor_pertise_area_color2,
			R.color.doctor_pertise_area_color3,
			R.color.doctor_pertise_area_color4,
			R.color.doctor_pertise_area_color5,
			R.color.doctor_pertise_area_color6 };
	private int colorWhite = android.R.color.white;

	@Override
	public ViewGroup onCreateView(LayoutInflater inflater,
			Bundle savedInstanceState) {

		// The cast requires the root of fragment_me_main to be a RelativeLayout, or a
		// ClassCastException is thrown here.
		meFragment = (RelativeLayout) View.inflate(getActivity(),
				R.layout.fragment_me_main, null);

		return meFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView dereferences the injected view fields at once, so they must already be bound
		// when this call is made.
		initView();
	}

	private void initView() {

		mAvatar.setOnClickListener(this);
		content.setOnClickListener(this);
		userHospital.setOnClickListener(this);
		userBankNumber.setOnClickListener(this);
		userBankPlace.setOnClickListener(this);
		goodAtItem.setOnClickListener(this);
		userCertificatesImage.setOnClickListener(this);
		setting.setOnClickListener(this);

		// If the application already holds a record, it is drawn right away; otherwise the views
		// keep their layout defaults until upDate's request returns.
		doctorInfo = IDRApplication.getInstance().getDoctor();
		if (doctorInfo != null) {
			setDate(doctorInfo.data.doctor);
		}

		upDate();

	}

	/**
	 * Runs on first show, after every server reply and after every returning screen, so it may
	 * redraw the same views many times.
	 */
	private void setDate(DoctorInfo.Doctor doctorMsg) {

		/**
		 * user avatar
		 */
		ImageUtil.displayNormalImgDoctor(doctorMsg.getAvatar()
				+ "@!avatar150x150", mAvatar);

		/**
		 * set title data
		 */
		userName.setText(doctorMsg.getName());

		/**
		 * user gender
		 */
		if (doctorMsg.getSex() == 0) {
			// Sex 0 hides the icon, 1 and 2 pick the man or woman drawable, and any other value
			// leaves the icon as it was.
			userGender.setVisibility(View.GONE);
		} else {
			if (doctorMsg.getSex() == 1) {
				userGender.setImageResource(R.drawable.man);
			} else if (doctorMsg.getSex() == 2) {
				userGender.setImageResource(R.drawable.woman);
			}
		}
		/**
		 * user introduce
		 */
		if (StringUtils.isEmpty(doctorMsg.getIntroduction())) {
			content.setText("请填写个人信息");
		} else {
			content.setText(doctorMsg.getIntroduction());
		}

		/**
		 * user hospital
		 */

		if (StringUtils.isEmpty(doctorMsg.getHospital())) {
			userHospital.setText("请填写坐诊医院");
		} else {
			// Check result 0, 1 and 2 append a pending, passed or rejected label to the hospital
			// name; any other value leaves the previous text in place.
			if (doctorMsg.getHospitalCheckResult() == 0) {
				userHospital.setText(doctorMsg.getHospital() + "(审核中)");
			} else if (doctorMsg.getHospitalCheckResult() == 1) {
				userHospital.setText(doctorMsg.getHospital() + "(审核通过)");
			} else if (doctorMsg.getHospitalCheckResult() == 2) {
				userHospital.setText(doctorMsg.getHospital() + "(审核不通过)");
			}
		}

		/**
		 * user bankNumber
		 */
		if (StringUtils.isEmpty(doctorMsg.getBankCard())) {
			userBankNumber.setText("请填写银行卡号");
		} else {
			// Uses the same status mapping as the hospital row, keyed on the bank check result.
			if (doctorMsg.getBankCheckResult() == 0) {
				userBankNumber.setText(doctorMsg.getBankCard() + "(审核中)");
			} else if (doctorMsg.getBankCheckResult() == 1) {
				userBankNumber.setText(doctorMsg.getBankCard() + "(审核通过)");
			} else if (doctorMsg.getBankCheckResult() == 2) {
				userBankNumber.setText(doctorMsg.getBankCard() + "(审核不通过)");
			}
		}

		/**
		 * user bank placename
		 */
		if (StringUtils.isEmpty(doctorMsg.getOpeningBank())) {
			userBankPlace.setText("请填写开户银行信息");
		} else {
			userBankPlace.setText(doctorMsg.getOpeningBank());
		}

		/**
		 * user certificated number
		 */
		userCertificatesNumber.setText(doctorMsg.getCertificateNumber());

		/**
		 * user certificated image
		 */
		ImageUtil.displayNormalImg(doctorMsg.getCertificateUrl(),
				userCertificatesImage);

		/**
		 * user good at
		 */
		String goodAtStr = doctorMsg.getExpertiseArea();
		// Both rows are emptied before the early returns, so a record with no expertise shows no
		// tags from an earlier call.
		goodAt1.removeAllViews();
		goodAt2.removeAllViews();

		// 如果服务器没数据或者没数据默认为没做
		if (goodAtStr == null || "".equals(goodAtStr)) {
			return;
		}

		if (goodAtStr == null || goodAtStr.length() <= 0) {
			return;
		} else {
			noGoodAtTv.setVisibility(View.GONE);
			// Full-width commas become ASCII ones so either separator splits, e.g. "A，B,C" gives
			// three entries; String.split also drops trailing empty entries, so "A,B," gives two.
			goodAtStr = goodAtStr.replaceAll("，", ",");
			String[] pertiseArea = goodAtStr.split(",");
			// Three or fewer entries fill the first row only. For example, two entries give two
			// coloured cells plus one blank cell, so each cell keeps a third of the width.
			if (pertiseArea.length <= 3) {
				goodAt2.setVisibility(View.GONE);
				for (int i = 0; i < pertiseArea.length; i++) {
					TextView textView = createPertiseAreaTextView(
							pertiseArea[i],
							getResources().getColor(colors[i]));
					goodAt1.addView(textView);
				}
				for (int i = 0; i < 3 - pertiseArea.length; i++) {
					TextView textView = createPertiseAreaTextView("", colorWhite);
					goodAt1.addView(textView);
				}

			} else {
				// With more than three entries, entries 0-2 go to the first row and 3-5 to the
				// second. Five entries put two in the second row, and the filler loop adds one
				// blank. With more than six, the colours bound drops the rest and 6 minus the
				// length is negative, so no filler is added.
				goodAt2.setVisibility(View.VISIBLE);

				for (int i = 0; i < pertiseArea.length && i < colors.length; i++) {
					TextView textView = createPertiseAreaTextView(
							pertiseArea[i],
							getResources().getColor(colors[i]));
					if (i < 3) {
						goodAt1.addView(textView);
					} else if (i >= 3 && i < 6) {
						goodAt2.addView(textView);
					}
				}
				for (int j = 0; j < 6 - pertiseArea.length; j++) {
					TextView textView = createPertiseAreaTextView("", colorWhite);
					goodAt2.addView(textView);
				}
			}

		}

	}

	private void upDate() {

		if (userManager == null) {
			userManager = new UserManager(getActivity());
		}
		// The success callback stores the parsed reply in the application before redrawing, so
		// onActivityResult and later screens read this fresh copy.
		userManager.getDoctorInfo(new IRequestListener() {

			@Override
			public void onSuccess(String result) {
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
		case R.id.user_center_avatar:
			// The avatar screen gets the same value as request code and as its settype extra.
			Intent intent = new Intent(getActivity(),
					UpdateUserPhotoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("doctorinfo", doctorInfo);
			intent.putExtras(bundle);
			intent.putExtra("settype", Constants.DOCTOR_AVATAR_PATH_REQUEST);
			startActivityForResult(intent, Constants.DOCTOR_AVATAR_PATH_REQUEST);
			break;
		case R.id.info_content:

			// The startPager codes are 1 for introduction, 2 for hospital, 6 for expertise and 3
			// for bank number; each code is also sent as the settype extra.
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

			// Bank selection uses request code 0; onActivityResult does not branch on the code.
			Intent data = new Intent(getActivity(),
					SelectBankNameActivity.class);
			Bundle bun = new Bundle();
			bun.putSerializable("doctorinfo", doctorInfo);
			data.putExtras(bun);
			startActivityForResult(data, 0);

			break;
		case R.id.certificates_image:
			// The image viewer opens only when a certificate URL is known; otherwise the tap does
			// nothing.
			if (doctorInfo != null && doctorInfo.data.doctor != null
					&& doctorInfo.data.doctor.getCertificateUrl() != null) {
				Intent it = new Intent(getActivity(),
						ShowChatImageActivity.class);
				it.putExtra("chatimage", doctorInfo.data.doctor
						.getCertificateUrl());
				startActivity(it);
			}

			break;
		case R.id.setting:
			// Settings uses request code 1, the same code as the introduction editor;
			// onActivityResult ignores the code, so the overlap changes nothing there.
			startActivityForResult(
					new Intent(getActivity(), SettingActivity.class), 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the current record, which is still null if no copy has loaded yet, and uses the code
	 * as both the settype extra and the request code.
	 */
	private void startPager(int requestCode) {
		Intent intent = new Intent(getActivity(), UpdateUserInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("doctorinfo", doctorInfo);
		intent.putExtras(bundle);
		intent.putExtra("settype", requestCode);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Reloads from the application copy whatever the result code, so any copy stored there while
	 * the edit screen ran is shown. Without a copy the screen stays as it is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 刷新数据
		doctorInfo = IDRApplication.getInstance().getDoctor();
		if (doctorInfo != null) {
			setDate(doctorInfo.data.doctor);
		}
	}
	
	/**
	 * Zero width with weight 1 gives every cell in a row an equal share, so three cells each take
	 * a third. Padding is in raw pixels and the right margin is 2 dp.
	 */
	public TextView createPertiseAreaTextView(String strs,int textColor){
		LayoutParams params = new LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		params.rightMargin = StringUtils.dip2px(getActivity(), 2);
		params.weight = 1;
		TextView textView = new TextView(getActivity());
		textView.setBackgroundColor(textColor);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(10, 5, 10, 5);
		// getDimensionPixelSize already returns pixels, so the size is applied in px and is not
		// scaled a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(
						R.dimen.doctor_pertise_area_textview_size));
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setText(strs);
		textView.setLayoutParams(params);
		return textView;
	}
	
	
}
