/*
 * Shows a service's description text, read from the serviceDetail argument when the view is built;
 * setServiceDetail can replace it afterwards.
 */
package cn.mivevex.doctor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mivevex.doctor.R;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 服务详情界面
 * 
 */
public class ServiceDetailDetailFragment extends BaseFragment{

	@ViewInject(R.id.service_detail)
	private TextView serviceDetail;

	private String detail;

	@Override
	public ViewGroup onCreateView(LayoutInflater inflater,
			Bundle savedInstanceState) {

		detail = this.getArguments().getString("serviceDetail");

		ViewGroup viewGroup = (ViewGroup) inflater.inflate(
				R.layout.fragment_servicedetail_detail, null);
		return viewGroup;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		serviceDetail.setText(detail);
	}

	/**
	 * Writes straight to the injected view, so it works only after the view is created; before
	 * that the field is still null.
	 */
	public void setServiceDetail(String msg) {

		serviceDetail.setText(msg);
	}

}
