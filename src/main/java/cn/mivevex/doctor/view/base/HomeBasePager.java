/*
 * Base class for the home screen's pages: the constructor stores the context and immediately calls
 * the subclass's initView, keeping its view for getRootView, while initData is a separate later
 * step.
 */
package cn.mivevex.doctor.view.base;

import android.content.Context;
import android.view.View;

/**
 * 首页ViewPager的基类
 * 
 */
public abstract class HomeBasePager {

	public Context mContext;

	private View rootView;// 当前页面的布局对象

	public HomeBasePager(Context context) {
		this.mContext = context;
		rootView = initView();
	}

	/**
	 * 强制要求子类实现此方法，并且实现特定的布局
	 * 
	 * @return 当前页面的布局对象
	 */
	public abstract View initView();

	/**
	 * 初始化联网请求数据,或初始化数据用，子页面需要时复写
	 */
	public void initData() {
	}

	/**
	 * 对外提供View对象
	 */
	public View getRootView() {
		return rootView;
	}
}
