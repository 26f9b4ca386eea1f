/*
 * Shows a three-page swipeable introduction with a row of indicator dots and, on the last page, a
 * button that moves on to login. initView inflates the three page views once into list, builds one
 * dot per page and gives list to ViewPagerAdapter. The adapter adds and removes those same view
 * objects as the pager asks. onPageSelected moves the disabled dot that marks the current page and
 * hides the dots on the last page. Tapping the button opens LoginActivity, stores isFirstStart as
 * false and finishes.
 */
package cn.mivevex.doctor.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面
 * 
 */
public class GuideActivity extends Activity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Number of dots; it must match the three views added to list, because onPageSelected uses the
	 * page position as the dot index.
	 */
	private static final int PAGE_NUM = 3;
	private LayoutInflater inflater;
	/**
	 * Holds the page views in page order; the adapter indexes it by position.
	 */
	private List<View> list;
	@ViewInject(R.id.activity_guide_viewpager)
	private ViewPager viewPager; // viewPager
	@ViewInject(R.id.activity_guide_pointgroup)
	private LinearLayout pointGroup; // 点的容器
	@ViewInject(R.id.play_now)
	private Button playNow; // 立即体验

	/**
	 * The previously selected page, so its dot can be re-enabled on the next change.
	 */
	private int lastPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		inflater = LayoutInflater.from(this);
		list = new ArrayList<>();
		ImageView iv1 = (ImageView) inflater.inflate(R.layout.guide_page_one,
				null);iv1.setBackgroundResource(R.drawable.guide_page_one);
		list.add(iv1);
		ImageView iv2 = (ImageView) inflater.inflate(R.layout.guide_page_two,
				null);iv2.setBackgroundResource(R.drawable.guide_page_two);
		list.add(iv2);
		// Page three is a layout holding an image and the button rather than a bare ImageView, so
		// its image is found by id inside it.
		View view3 = inflater.inflate(R.layout.guide_page_three, null);ImageView iv3 = (ImageView) view3
				.findViewById(R.id.iv3);
		iv3.setBackgroundResource(R.drawable.guide_page_three);
		list.add(view3);
		initPointGroup();

		// The button sits inside page three's inflated layout, so it is looked up there and
		// replaces the injected value.
		playNow = (Button) view3.findViewById(R.id.play_now);
		playNow.setOnClickListener(this);
		viewPager.setAdapter(new ViewPagerAdapter());
		viewPager.setOnPageChangeListener(this);
	}

	private void initPointGroup() {
		for (int i = 0; i < PAGE_NUM; i++) {
			ImageView point = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = StringUtils.dip2px(this, 20);
			point.setLayoutParams(params);
			point.setBackgroundResource(R.drawable.selector_ad_point_bg);
			// A disabled dot marks the current page; dot 0 starts disabled because the pager opens
			// on page 0.
			if (i == 0) {
				point.setEnabled(false);
			}
			pointGroup.addView(point);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.play_now) {// 立即体验按钮
			startActivity(new Intent(this, LoginActivity.class));
			// Records that the guide has been seen; finish then takes this screen off the back
			// stack.
			SpUtils.putBoolean(getApplicationContext(), "isFirstStart", false);
			finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int currentPosition) {
		// Position 2 is the last page, where the dots are hidden.
		if (currentPosition == 2) {
			pointGroup.setVisibility(View.INVISIBLE);
		} else {
			pointGroup.setVisibility(View.VISIBLE);
		}

		// Dot states change only while the dots are visible, but lastPosition is always recorded.
		// For example, going from page 1 to 2 leaves dot 1 disabled, and going back from 2 to 1
		// disables dot 1 again and enables dot 2.
		if (pointGroup.isShown()) {// 若点的容器显示，则设置点的状态
			pointGroup.getChildAt(currentPosition).setEnabled(false);
			pointGroup.getChildAt(lastPosition).setEnabled(true);
		}
		lastPosition = currentPosition;
	}

	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(list.get(position));
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return arg0 == arg1;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
