package cn.mivevex.doctor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;

/**
 * Subclasses inflate their root in onCreateView(inflater, savedInstanceState); its
 * @ViewInject fields are injected here before onViewCreated.
 */
public abstract class BaseFragment extends Fragment {

	public abstract ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, savedInstanceState);
		ViewUtils.inject(this, view);
		return view;
	}
}
