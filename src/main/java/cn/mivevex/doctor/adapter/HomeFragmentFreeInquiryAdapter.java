package cn.mivevex.doctor.adapter;

import cn.mivevex.doctor.view.base.HomeBasePager;

import java.util.List;

/**
 * Pages of the free-inquiry carousel on the home screen. The caller refills the same list and
 * calls notifyDataSetChanged, so every page is rebuilt (POSITION_NONE) to show the new pagers.
 */
public class HomeFragmentFreeInquiryAdapter extends HomeViewPagerAdapter {

    public HomeFragmentFreeInquiryAdapter(List<HomeBasePager> pagers) {
        super(pagers);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
