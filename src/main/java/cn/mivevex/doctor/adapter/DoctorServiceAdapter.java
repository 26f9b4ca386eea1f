/*
 * Shows a doctor's services as rows with name, price, sales count, review badge and up to three
 * labels, plus an optional selection mark for picking one service. The constructor fixes the
 * backing list and, when isHomeJoin is true, fills selectMap with every position unchecked.
 * changeSelectState then marks one position and redraws. getView fills a recycled row from the
 * service at that position and from the doctor held by IDRApplication, and uses addLabel and
 * showPrice for labels and prices.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.mode.MyServiceInfo;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoctorServiceAdapter extends BaseAdapter {

	private List<MyServiceInfo.Services> mList;
	private Context mContext;
	private boolean isHomeJoin;// 首页进入首页活动
	/**
	 * Maps each position to the drawable resource of its selection mark; it is created only on the
	 * isHomeJoin path of the constructor.
	 */
	private Map<Integer, Integer> selectMap;

	public DoctorServiceAdapter(Context context, List<MyServiceInfo.Services> data,
			boolean isHomeJoin) {
		this.mContext = context;
		// A null list becomes a new empty one. Otherwise the caller's list object is kept as is,
		// so refresh clears and refills that same object.
		if (data == null) {
			mList = new ArrayList<MyServiceInfo.Services>();
		} else {
			mList = data;
		}
		this.isHomeJoin = isHomeJoin;
		if (isHomeJoin) {
			selectMap = new HashMap<Integer, Integer>();
			for (int i = 0; i < mList.size(); i++) {
				selectMap.put(i, R.drawable.unchecked_service);
			}
		}
	}

	@Override
	public int getCount() {
		// At most four rows are shown whatever the list size: six services give a count of 4, and
		// three give 3.
		return (mList.size() <= 4 ? mList.size() : 4);
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 暴露给外部使用的刷新方法
	 */
	public void refresh(List<MyServiceInfo.Services> arrayData) {
		// The list is cleared before the null check, so a null argument leaves the adapter empty.
		mList.clear();
		if (arrayData != null) {
			mList.addAll(arrayData);
		}
		notifyDataSetChanged();
	}

	public void changeSelectState(int position) {
		// Walks the whole list, not just the shown rows, writing checked for the given position
		// and unchecked for every other one. After the call exactly one in-range index is marked.
		for (int i = 0; i < mList.size(); i++) {
			if (position == i) {
				selectMap.put(position, R.drawable.checked_service);
			} else {
				selectMap.put(i, R.drawable.unchecked_service);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_doctor_service,
					null);
			holder.servicePicIv = (ImageView) convertView
					.findViewById(R.id.service_pic);// 服务图片
			holder.serviceState = (ImageView) convertView
					.findViewById(R.id.service_state);// 服务状态（未审核。。）
			holder.serviceNameTv = (TextView) convertView
					.findViewById(R.id.service_name);// 服务名称
			holder.payNumTv = (TextView) convertView
					.findViewById(R.id.pay_number);// 付款人数
			holder.doctorIntroduceTv = (TextView) convertView
					.findViewById(R.id.doctor_introduce);
			holder.doctorLabelLl = (LinearLayout) convertView
					.findViewById(R.id.doctor_label);// 医生标签
			holder.nowPriceTv = (TextView) convertView
					.findViewById(R.id.now_price);// 现价
			holder.prePriceTv = (TextView) convertView
					.findViewById(R.id.pre_price);// 加上划线的原价
			holder.lastChanceTv = (TextView) convertView
					.findViewById(R.id.last_chance);// 还剩多少个机会（或者 剩余接诊人数）
			holder.doctorNameTv = (TextView) convertView
					.findViewById(R.id.doctor_name);// 医生名字
			holder.selectService = (ImageView) convertView
					.findViewById(R.id.select_service_join_activity);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches set visibility because rows are recycled. A position that a refresh added
		// has no entry in selectMap yet and shows unchecked.
		if (isHomeJoin) {
			holder.selectService.setVisibility(View.VISIBLE);
			Integer mark = selectMap.get(position);
			holder.selectService.setImageResource(mark != null ? mark : R.drawable.unchecked_service);
		} else {
			holder.selectService.setVisibility(View.GONE);
		}

		final MyServiceInfo.Services service = mList.get(position);
		holder.serviceNameTv.setText(service.name);
		// Name, title and expertise come from the application-wide doctor object, so they are the
		// same on every row; only the service fields vary.
		holder.doctorNameTv
				.setText(IDRApplication.getInstance().getDoctor().data.doctor
						.getName() + " 医师");
		// 付款人数
		holder.payNumTv.setText(service.soldCount + "人付款");

		// 判断是不是有活动，同时判断活动是不是在进行中
		if (service.promotion != null && service.promotion.inTime == 1) {
			// A promotion counts only while inTime is 1. Then the original price is struck through
			// and the promotion's finalPrice is shown as the current price.
			holder.prePriceTv.setVisibility(View.VISIBLE);
			String price = showPrice(service.price);
			price = "原价" + "￥" + price
					+ "/" + service.serviceTime + "天";
			// The strike spans the whole string, prefix included: price 99.0 and serviceTime 30
			// give 原价￥99/30天, all of it crossed out.
			SpannableString sp = new SpannableString(price);
			sp.setSpan(new StrikethroughSpan(), 0, price.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.prePriceTv.setText(sp);
			holder.nowPriceTv.setText("￥"
					+ showPrice(service.promotion.finalPrice)
					+ "/" + service.serviceTime + "天");
			// Background and text colour of lastChanceTv are set in both branches because a
			// recycled row may still carry the other branch's styling.
			holder.lastChanceTv
					.setBackgroundResource(R.color.service_activity_count);
			holder.lastChanceTv.setTextColor(mContext.getResources().getColor(
					R.color.white));
			holder.lastChanceTv.setText("还剩" + service.promotion.leftNumber
					+ "个机会");
		} else {
			// Without an active promotion the struck price is hidden, and the last line shows
			// remainNumber instead of leftNumber.
			holder.prePriceTv.setVisibility(View.GONE);
			String price = showPrice(service.price);
			holder.nowPriceTv.setText("￥"
					+ price + "/" + service.serviceTime
					+ "天");
			holder.lastChanceTv.setBackgroundResource(android.R.color.transparent);
			holder.lastChanceTv.setTextColor(mContext.getResources().getColor(
					R.color.expand_textview));
			holder.lastChanceTv.setText("剩余接诊人数  " + service.remainNumber
					+ "人");
		}
		// 判断服务的状态
		if (service.serviceCheckResult == 0) {// 审核中
			// serviceCheckResult 0 (checking) and 2 (failed) each show a badge. A value of 1 shows
			// the not-on-sale badge only when isSell is 0, and any other value hides the badge.
			holder.serviceState.setVisibility(View.VISIBLE);
			holder.serviceState.setBackgroundResource(R.drawable.service_checking);
		} else if (service.serviceCheckResult == 2) {// 审核失败
			holder.serviceState.setVisibility(View.VISIBLE);
			holder.serviceState.setBackgroundResource(R.drawable.service_check_fail);
		} else if (service.serviceCheckResult == 1) {// 已经审核成功
			if (service.isSell == 0) {// 未上架
				holder.serviceState.setVisibility(View.VISIBLE);
				holder.serviceState.setBackgroundResource(R.drawable.service_no_sale);
			} else {// 上架后不显示服务气泡
				holder.serviceState.setVisibility(View.GONE);
			}
		} else {
			holder.serviceState.setVisibility(View.GONE);
		}

		// Full-width commas are turned into ASCII commas before splitting, so 甲，乙,丙 yields three
		// labels.
		String[] labels = service.label.replace("，", ",").split(",");
		addLabel(holder.doctorLabelLl, labels);

		ImageUtil
				.displayImageRoundImg(
						service.icon + "@!avatar150x150",
						holder.servicePicIv);

		// 拼接职称，专长，简介
		StringBuilder builder = new StringBuilder();
		if (!StringUtils.isEmpty(IDRApplication.getInstance().getDoctor().data.doctor
				.getTitle())) {
			builder.append(
					IDRApplication.getInstance().getDoctor().data.doctor
							.getTitle() + ",");
		}
		if (!StringUtils.isEmpty(IDRApplication.getInstance().getDoctor().data.doctor
				.getExpertiseArea())) {
			builder.append("擅长："
					+ IDRApplication.getInstance().getDoctor().data.doctor
							.getExpertiseArea() + ",");
		}
		if (!StringUtils.isEmpty(service.introduction)) {
			builder.append(service.introduction);
		}
		holder.doctorIntroduceTv.setText(builder.toString());
		
		return convertView;
	}

	private void addLabel(LinearLayout doctorLabelLl, String[] labels) {

		// The container is emptied first because a recycled row still holds the previous service's
		// labels.
		doctorLabelLl.removeAllViews();
		for (int i = 0; i < labels.length; i++) {
			if ("".equals(labels[i])) {
				continue;
			}
			// The limit applies to the array index, not to how many labels were added. For a，b,,c
			// the empty third entry is skipped and c at index 3 is dropped, so two labels are
			// shown.
			if (i > 2) { // 最多显示三个
				continue;
			}
			TextView tv = new TextView(mContext);
			tv.setText(labels[i]);
			tv.setTextColor(mContext.getResources().getColor(
					R.color.expand_textview));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
					.getDimension(R.dimen.label_text_size));
			tv.setPadding(StringUtils.dip2px(mContext, 5),
					StringUtils.dip2px(mContext, 5),
					StringUtils.dip2px(mContext, 5),
					StringUtils.dip2px(mContext, 5));
			tv.setBackgroundResource(R.drawable.background_activity_service_detail_introduce_tv);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every label except the one at index 0 gets a 5dp left margin to space it from the
			// previous label.
			if (i != 0) {
				params.leftMargin = StringUtils.dip2px(mContext, 5);
			}
			tv.setLayoutParams(params);
			doctorLabelLl.addView(tv);
		}
	}

	static class ViewHolder {
		public ImageView servicePicIv;// 服务图片
		public ImageView serviceState;// 服务状态（未审核。。）
		public TextView serviceNameTv;// 服务名称
		public TextView payNumTv;// 付款人数
		public TextView doctorIntroduceTv;
		public LinearLayout doctorLabelLl;// 医生标签
		public TextView nowPriceTv;// 现价
		public TextView prePriceTv;// 加上划线的原价
		public TextView lastChanceTv;// 还剩多少个机会
		public TextView doctorNameTv;// 医生名字
		public ImageView selectService; // 首页进入活动页的，选择了那个项目的标记
	}

	/**
	 * Drops a zero fractional part from the double's string form: 12.0 becomes 12, while 12.5
	 * stays 12.5.
	 */
	private String showPrice(double money) {
		String price = String.valueOf(money);
		String x[] = price.split("\\.");
		if (x.length == 2) {
			if (x[1].equals("0") || x[1].equals("00")) {
				price = x[0];
			}
		}
		return price;
	}
}
