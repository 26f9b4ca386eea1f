package cn.mivevex.doctor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.mivevex.doctor.view.base.HomeBasePager;

import java.util.List;

/**
 * Pages of the free-inquiry carousel on the home screen. The caller refills the same list and
 * calls notifyDataSetChanged, so every page is rebuilt (POSITION_NONE) to show the new pagers.
 */
public class HomeFragmentFreeInquiryAdapter extends PagerAdapter {
    private List<HomeBasePager> pagers;

    public HomeFragmentFreeInquiryAdapter(List<HomeBasePager> pagers) {
        this.pagers = pagers;
    }

    @Override
    public int getCount() {
        return pagers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pagers.get(position).getRootView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
