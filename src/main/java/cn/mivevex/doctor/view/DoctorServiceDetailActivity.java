/*
 * Shows one service's detail screen: it reads a service id from the launching intent, fetches the
 * service through ServiceManager, parses the JSON with Gson and fills the header views and up to
 * six randomly placed label slots. Two tab rows switch one container between a detail fragment,
 * fed the introduction, and a comment fragment, fed the service id. One row sits in the body; a
 * pinned copy is shown once scrolling passes the doctor info block. The parsed serviceDetailInfo
 * is shared state: tab switches, the edit launch and getCommentCount all read it. Returning from
 * the edit screen redraws from the edited copy, and a delete result closes this screen.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.fragment.ServiceDetailCommentFragment;
import cn.mivevex.doctor.fragment.ServiceDetailDetailFragment;
import cn.mivevex.doctor.manager.ServiceManager;
import cn.mivevex.doctor.mode.DoctorServiceCommentInfo;
import cn.mivevex.doctor.mode.DoctorServiceDetailinfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.ObservableScrollView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DoctorServiceDetailActivity extends BaseActivity implements
		ObservableScrollView.ScrollViewListener, View.OnClickListener {

	@ViewInject(R.id.activity_service_detail_header)
	private RelativeLayout header;

	@ViewInject(R.id.activity_service_detail_commentbutton)
	private RelativeLayout commentButton;

	@ViewInject(R.id.activity_service_detail_detailbutton)
	private RelativeLayout detailButton;

	@ViewInject(R.id.activity_service_detail_commentbutton_text)
	private TextView commentButtonText;

	@ViewInject(R.id.activity_service_detail_detailbutton_text)
	private TextView detailButtonText;

	@ViewInject(R.id.activity_service_detail_commentbutton_underline)
	private View commentUnderLine;

	@ViewInject(R.id.activity_service_detail_detailbutton_underline)
	private View detailUnderLine;

	@ViewInject(R.id.title_bg)
	private View bgView;

	@ViewInject(R.id.activity_service_detail_body)
	private RelativeLayout body;

	@ViewInject(R.id.activity_service_detail_content)
	private ObservableScrollView scrollView;

	@ViewInject(R.id.body_header_top)
	private RelativeLayout bodyHeaderTop;

	@ViewInject(R.id.activity_service_detail_commentbutton_top)
	private RelativeLayout topCommentButton;

	@ViewInject(R.id.activity_service_detail_detailbutton_top)
	private RelativeLayout topDetailButton;

	@ViewInject(R.id.activity_service_detail_commentbutton_text_top)
	private TextView topCommentButtonText;

	@ViewInject(R.id.activity_service_detail_detailbutton_text_top)
	private TextView topDetailButtonText;

	@ViewInject(R.id.activity_service_detail_commentbutton_underline_top)
	private View topCommentUnderLine;

	@ViewInject(R.id.activity_service_detail_detailbutton_underline_top)
	private View topDetailUnderLine;

	@ViewInject(R.id.activity_service_detail_headpicture)
	private CircleImageView doctorHeadPic;

	@ViewInject(R.id.activity_service_img)
	private ImageView serviceImage;

	@ViewInject(R.id.activity_service_detail_doctorinfo)
	private RelativeLayout doctorinfo;

	@ViewInject(R.id.activity_service_detail_update)
	private Button updateService;

	@ViewInject(R.id.activity_service_detail_name)
	private TextView serviceName;

	@ViewInject(R.id.activity_service_detail_time)
	private TextView serviceCountDays;

	@ViewInject(R.id.activity_service_detail_doctorname)
	private TextView doctorName;

	@ViewInject(R.id.activity_service_detail_price)
	private TextView servicePrice;

	@ViewInject(R.id.activity_service_detail_header_back)
	private ImageView back;

	@ViewInject(R.id.label1)
	private TextView label1;

	@ViewInject(R.id.label2)
	private TextView label2;

	@ViewInject(R.id.label3)
	private TextView label3;

	@ViewInject(R.id.label4)
	private TextView label4;

	@ViewInject(R.id.label5)
	private TextView label5;

	@ViewInject(R.id.label6)
	private TextView label6;

	/**
	 * Both fragments are created once in initView and reused on every tab switch, so their
	 * arguments are set on the same instances each time.
	 */
	private FragmentManager fragmentManager;
	private ServiceDetailDetailFragment serviceDetailDetailFragment;
	private ServiceDetailCommentFragment serviceDetailCommentFragment;

	private ServiceManager manager;
	private Gson gson;
	private DoctorServiceDetailinfo serviceDetailInfo;

	private boolean isDetail = true;
	/**
	 * Both fragments can end up holding this one Bundle, so it may carry both the serviceDetail
	 * and serviceComment keys.
	 */
	private Bundle bundle;

	/**
	 * Only read and written through getIsFirist/setIsFirist; nothing in this class changes it.
	 */
	private boolean isFirist = true;
	/**
	 * Never filled by this class; it only holds what callers store through the setter.
	 */
	private DoctorServiceCommentInfo serviceCommentInfo;
	private Random random = new Random();
	/**
	 * Slots already filled during a single showData pass; it is emptied at the end of that pass.
	 */
	private List<Integer> preRandoms = new ArrayList<Integer>();
	public TextView[] labels;
	/**
	 * Stays -1 when the intent carries no id, in which case nothing loads and labels stays null.
	 */
	private int serviceId;

	@Override
	protected int initLayout() {
		return R.layout.activity_service_detail;
	}

	@Override
	protected void initView() {
		fragmentManager = getSupportFragmentManager();
		serviceDetailDetailFragment = new ServiceDetailDetailFragment();
		serviceDetailCommentFragment = new ServiceDetailCommentFragment();

		// This activity listens for scrolling and both tab rows; each pinned button shares its
		// case with the body button in onClick.
		scrollView.setScrollViewListener(this);
		detailButton.setOnClickListener(this);
		topDetailButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		topCommentButton.setOnClickListener(this);
		back.setOnClickListener(this);
		updateService.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		
		// Without a valid id, no request is made and labels is never built, so showData must not
		// run.
		serviceId = getIntent().getIntExtra("serviceId", -1);
		
		if (serviceId != -1) {

			if (manager == null) {
				manager = new ServiceManager(this);
			}
			// The fixed order lets getRandom's index address one slot each.
			labels = new TextView[6];

			labels[0] = label1;
			labels[1] = label2;
			labels[2] = label3;
			labels[3] = label4;
			labels[4] = label5;
			labels[5] = label6;

			manager.getServiceDetail(serviceId, new IRequestListener() {

				@Override
				public void onSuccess(String result) {
					if (gson == null) {
						gson = new Gson();
					}
					// showData expects data.service to be present in the parsed result.
					serviceDetailInfo = gson.fromJson(result,
							DoctorServiceDetailinfo.class);
					showData(serviceDetailInfo.data.service);

					// The detail tab is shown first, matching isDetail's initial true, with the
					// introduction under the key serviceDetail.
					bundle = new Bundle();
					bundle.putString("serviceDetail",
							serviceDetailInfo.data.service.getIntroduction());
					serviceDetailDetailFragment.setArguments(bundle);
					// The user may have left meanwhile: a closed screen gets no fragment, and one
					// whose state was saved gets it without that state.
					if (!isFinishing()) {
						fragmentManager
								.beginTransaction()
								.replace(R.id.activity_service_detail_fragment,
										serviceDetailDetailFragment).commitAllowingStateLoss();
					}

				}

				@Override
				public boolean onError(String error) {

					// Nothing is stored on error, so serviceDetailInfo stays null and both tab
					// cases return early.
					return false;
				}
			});

		}

	}

	/**
	 * The avatar and doctor name come from shared preferences, not from the service response.
	 */
	protected void showData(DoctorServiceDetailinfo.ServiceDetail service) {
		ImageUtil.displayNormalImg(service.getPhotoUrl(), serviceImage);
		// For example, a service time of 30 shows "30天服务".
		serviceCountDays.setText(service.getServiceTime() + "天服务");
		ImageUtil.displayNormalImgDoctor(
				SpUtils.getString(this, "doctoravatar", ""), doctorHeadPic);
		doctorName.setText(SpUtils.getString(this, "doctorname", "") + " 医师");
		serviceName.setText(service.getName());
		servicePrice.setText("￥" + service.getPrice());
		// For example, 12 comments shows "评论(12)".
		commentButtonText.setText("评论(" + service.getCommentCount() + ")");
		// An empty label string skips the reset, leaving the slots as they were.
		if (!StringUtils.isEmpty(service.getLabel())) {
			for (int i = 0; i < labels.length; i++) {
				labels[i].setVisibility(View.INVISIBLE);
			}

			// Full-width commas are turned into ASCII ones so either separator splits, e.g.
			// "a，b,c" becomes three labels.
			String[] serviceLabels = service.getLabel().replaceAll("，", ",")
					.split(",");
			// At most six labels are placed and any extra are dropped; three labels fill three
			// random slots and the other three stay invisible.
			for (int i = 0; i < serviceLabels.length && i < labels.length; i++) {

				int nowrandom = getRandom();
				labels[nowrandom].setVisibility(View.VISIBLE);
				labels[nowrandom].setText(serviceLabels[i]);
				preRandoms.add(nowrandom);
			}
			// Emptying the list lets a later call, such as after an edit, use every slot again.
			preRandoms.clear();

		}
	}

	// Picks a label slot that has not been used yet
	private int getRandom() {
		// Draws until it hits an unused index; this ends because showData asks for at most
		// labels.length slots per pass.
		int now;
		do {
			now = random.nextInt(labels.length);
		} while (preRandoms.contains(now));
		return now;
	}

	private int bgheight;
	private int scrollY = 0;
	private boolean isBodyHeadShow = false;

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		bgheight = bgView.getHeight();
		// Opacity grows with scroll, reaching 1 at twice the view's height; with height 100, y 50
		// gives 0.25.
		ViewHelper.setAlpha(bgView, 1.0f * y / (bgheight * 2));

		// The threshold is computed on the first scroll event, once the views have been laid out;
		// if it comes out 0 it is recomputed on the next event.
		if (scrollY == 0) {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) body
					.getLayoutParams();
			// For example, doctor info 400, header 120 and top margin 40 give a threshold of 320
			// pixels.
			scrollY = doctorinfo.getHeight() - header.getHeight()
					+ params.topMargin;
		}

		// The flag makes the pinned row change visibility only when the threshold is crossed, not
		// on every scroll event.
		if (y >= scrollY && !isBodyHeadShow) {
			bodyHeaderTop.setVisibility(View.VISIBLE);
			isBodyHeadShow = true;
		} else if (y < scrollY && isBodyHeadShow) {
			bodyHeaderTop.setVisibility(View.GONE);
			isBodyHeadShow = false;
		}

	}

	@Override
	public void onClick(View v) {
		// One transaction per click, committed at the end; the early returns skip the commit,
		// while back and update commit an empty one.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (v.getId()) {
		case R.id.activity_service_detail_detailbutton:
		case R.id.activity_service_detail_detailbutton_top:

			isDetail = true;
			toggleFragmentButtonBackground(isDetail);
			// If the detail tab is already showing, only the tab styling changes.
			if (!serviceDetailDetailFragment.isVisible()) {
				if (bundle == null) {
					bundle = new Bundle();
				}
				// The tab styling has already flipped, so when the detail is not loaded or has no
				// introduction, the highlight moves while the content stays.
				if (serviceDetailInfo != null && null != serviceDetailInfo.data.service.getIntroduction()) {
					bundle.putString("serviceDetail", serviceDetailInfo.data.service
							.getIntroduction());
					serviceDetailDetailFragment.setArguments(bundle);

					transaction.replace(R.id.activity_service_detail_fragment,
							serviceDetailDetailFragment);
				} else {
					return;
				}

			}

			break;

		case R.id.activity_service_detail_commentbutton:
		case R.id.activity_service_detail_commentbutton_top:

			isDetail = false;
			toggleFragmentButtonBackground(isDetail);
			if (!serviceDetailCommentFragment.isVisible()) {
				if (bundle == null) {
					bundle = new Bundle();
				}
				// A detail not loaded yet, or a non-positive id, leaves the current fragment in place.
				if (serviceDetailInfo != null && serviceDetailInfo.data.service.getId()>0) {
					bundle.putInt("serviceComment", serviceDetailInfo.data.service
							.getId());
					// This is the same Bundle the detail fragment may already hold.
					serviceDetailCommentFragment.setArguments(bundle);
					transaction
							.replace(R.id.activity_service_detail_fragment,
									serviceDetailCommentFragment);
				} else {
					return;
				}

			}
			break;

		case R.id.activity_service_detail_header_back:
			this.finish();
			break;

		case R.id.activity_service_detail_update:
			Intent intent = new Intent(this, UpdateServiceActivity.class);
			// This local Bundle shadows the field and carries the whole parsed detail plus the id;
			// request code 0 is not checked on return.
			Bundle bundle = new Bundle();
			bundle.putSerializable("doctorservicedetailinfo",serviceDetailInfo);
			bundle.putInt("id", serviceId);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
			break;

		default:
			break;
		}

		transaction.commit();

	}

	/**
	 * Keeps the body and pinned rows in step: the chosen tab turns dr_red with its underline
	 * shown, the other turns expand_textview with its underline hidden.
	 */
	private void toggleFragmentButtonBackground(boolean isDetail) {

		if (isDetail) {

			detailButtonText.setTextColor(getResources().getColor(
					R.color.dr_red));
			topDetailButtonText.setTextColor(getResources().getColor(
					R.color.dr_red));
			commentButtonText.setTextColor(getResources().getColor(
					R.color.expand_textview));
			topCommentButtonText.setTextColor(getResources().getColor(
					R.color.expand_textview));

			detailUnderLine.setVisibility(View.VISIBLE);
			topDetailUnderLine.setVisibility(View.VISIBLE);
			commentUnderLine.setVisibility(View.INVISIBLE);
			topCommentUnderLine.setVisibility(View.INVISIBLE);

		} else {
			detailButtonText.setTextColor(getResources().getColor(
					R.color.expand_textview));
			topDetailButtonText.setTextColor(getResources().getColor(
					R.color.expand_textview));
			commentButtonText.setTextColor(getResources().getColor(
					R.color.dr_red));
			topCommentButtonText.setTextColor(getResources().getColor(
					R.color.dr_red));

			detailUnderLine.setVisibility(View.INVISIBLE);
			topDetailUnderLine.setVisibility(View.INVISIBLE);
			commentUnderLine.setVisibility(View.VISIBLE);
			topCommentUnderLine.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is the value of Activity.RESULT_CANCELED, so a return without data does nothing here.
		if (resultCode == 0) {
			if (data != null) {

				// The edited copy replaces the shared detail, and the new introduction goes
				// straight into the detail fragment rather than through its arguments.
				serviceDetailInfo = (DoctorServiceDetailinfo) data.getExtras()
						.getSerializable("doctorservicedetailinfo");
				showData(serviceDetailInfo.data.service);
				serviceDetailDetailFragment
						.setServiceDetail(serviceDetailInfo.data.service
								.getIntroduction());

			}
		} else if (resultCode == Constants.RESULTCODEDELETESERVICE) {
			// After a delete, this screen passes 0 back to its own caller and closes.
			setResult(0);
			this.finish();

		}
	}

	public DoctorServiceCommentInfo getServiceCommentInfo() {
		return serviceCommentInfo;
	}

	public void setServiceCommentInfo(DoctorServiceCommentInfo commentInfo) {
		serviceCommentInfo = commentInfo;
	}

	public boolean getIsFirist() {
		return isFirist;
	}

	public void setIsFirist(boolean isFirist) {
		this.isFirist = isFirist;
	}

	public int getCommentCount() {

		// Returns 0 until the detail has loaded.
		if (serviceDetailInfo != null) {
			return serviceDetailInfo.data.service.getCommentCount();
		} else {
			return 0;
		}

	}

}
