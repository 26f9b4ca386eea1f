/*
 * Adapts a list of HomeBasePager objects to a ViewPager. instantiateItem adds a pager's existing
 * root view to the container and returns that same view as the page key; isViewFromObject then
 * matches by identity, and destroyItem removes that view.
 */
package cn.mivevex.doctor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.mivevex.doctor.view.base.HomeBasePager;

import java.util.List;

/**
 * Shows the root view of each HomeBasePager as one page.
 */
public class HomeViewPagerAdapter extends PagerAdapter {
    private List<HomeBasePager> pagers;

    public HomeViewPagerAdapter(List<HomeBasePager> pagers) {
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
        // The root view comes from the pager rather than being inflated here, so it must have no
        // parent when added; addView throws if it still has one.
        View view = pagers.get(position).getRootView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
