/*
 * Binds a doctor's service list to a grid of at most four cells, with an extra cell for adding a
 * service while fewer than four services exist. refresh swaps the list contents in place, resets
 * the label state and notifies the grid. getView inflates one of two layouts by view type and
 * fills the price, sales count and review badge from each Services item. On the first bind of each
 * position it also scatters the item's comma-separated labels into randomly chosen label views.
 * getRandom draws those slots and uses preRandoms to avoid repeats within one item.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.MyServiceInfo.Services;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MyServiceAdapter extends BaseAdapter {

    /**
     * Only SHOW_SERVICE and ADD_SERVICE are returned as types, and Android requires every type
     * from getItemViewType to stay below this count for view recycling.
     */
    private static final int TYPE_COUNT = 3;
    private static final int SHOW_SERVICE = 0x01;
    private static final int ADD_SERVICE = 0x02;
    private Context mContext;
    /**
     * When the caller passes a non-null list, that same list object is kept here, so the clear and
     * addAll in refresh change the caller's list too.
     */
    private List<Services> serviceInfo;
    private Random random = new Random();
    /**
     * Holds the slots already used while placing the current item's labels; it is emptied after
     * each item so getRandom starts fresh.
     */
    private List<Integer> preRandoms = new ArrayList<Integer>();
    /**
     * Marks positions whose labels have been placed; a true entry makes getView skip label
     * placement for that position.
     */
    private SparseBooleanArray isAddLabel = new SparseBooleanArray();

    public MyServiceAdapter(Context mContext, List<Services> arrayData) {
        this.mContext = mContext;
        if (arrayData == null) {
            this.serviceInfo = new ArrayList<Services>();
        } else {
            this.serviceInfo = arrayData;
        }

    }

    /**
     * Clearing isAddLabel makes labels be placed again for every position on the next bind. A null
     * list leaves only the add cell.
     */
    public void refresh(List<Services> arrayData) {
        serviceInfo.clear();
        isAddLabel.clear();
        if (arrayData != null) {
            serviceInfo.addAll(arrayData);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last service is the add cell; for example, with 2 services,
        // position 2 gets ADD_SERVICE.
        return position == serviceInfo.size() ? ADD_SERVICE : SHOW_SERVICE;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // Adds one add cell while there are fewer than four services, and otherwise returns
        // exactly four. From four services up, no add cell appears and services past the fourth
        // are not shown; for example, 3 services give 4 cells and 6 services give 4.
        return serviceInfo.size() < 4 ? serviceInfo.size() + 1 : 4;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than a Services object, and null past the
        // end.
        return position >= getCount() ? null : position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A holder is built only for a fresh view, and recycled views reuse the holder stored in
        // their tag. The add layout's holder keeps every field null because that cell binds
        // nothing.
        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == SHOW_SERVICE) {
                view = View.inflate(mContext, R.layout.item_service_gridview, null);
                holder.serviceImage = (ImageView) view.findViewById(R.id.service_gridview_background);
                holder.doctorHeadPic = (CircleImageView) view.findViewById(R.id.service_gridview_item_header_img);
                holder.doctorName = (TextView) view.findViewById(R.id.service_gridview_doctor_name);
                holder.likeCount = (TextView) view.findViewById(R.id.like_count);
                holder.serviceName = (TextView) view.findViewById(R.id.service_gridview_service_name);
                holder.servicePrice = (TextView) view.findViewById(R.id.service_gridview_doctor_price);
                holder.serviceDays = (TextView) view.findViewById(R.id.service_gridview_service_day);
                holder.serviceImageState = (ImageView) view.findViewById(R.id.service_gridview_state);
                holder.label1 = (TextView) view.findViewById(R.id.label1);
                holder.label2 = (TextView) view.findViewById(R.id.label2);
                holder.label3 = (TextView) view.findViewById(R.id.label3);
                holder.label4 = (TextView) view.findViewById(R.id.label4);
                holder.label5 = (TextView) view.findViewById(R.id.label5);
                holder.label6 = (TextView) view.findViewById(R.id.label6);
                // The array lets slots be chosen by index. getRandom only returns 0 to 4, so
                // label6 is hidden but never filled.
                holder.labels = new TextView[6];
                holder.labels[0] = holder.label1;
                holder.labels[1] = holder.label2;
                holder.labels[2] = holder.label3;
                holder.labels[3] = holder.label4;
                holder.labels[4] = holder.label5;
                holder.labels[5] = holder.label6;
            } else if (getItemViewType(position) == ADD_SERVICE) {
                view = View.inflate(mContext, R.layout.item_addservice_gridview, null);
            }
            else view = null;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        if (getItemViewType(position) == SHOW_SERVICE) {
            Services mServiceItem = serviceInfo.get(position);
            ImageUtil.displayNormalImgService(mServiceItem.photoUrl, holder.serviceImage);
            // The avatar and doctor name come from saved preferences rather than from the item, so
            // every cell shows the same doctor.
            ImageUtil.displayNormalImgDoctor(SpUtils.getString(mContext, "doctoravatar", ""),
                    holder.doctorHeadPic);
            holder.doctorName.setText(SpUtils.getString(mContext, "doctorname", "") + " 医师");
            holder.serviceName.setText(mServiceItem.name);
            holder.servicePrice.setText("￥ " + mServiceItem.price + "元");
            holder.serviceDays.setText(mServiceItem.soldCount + "人付款");
            holder.serviceImageState.setVisibility(View.VISIBLE);
            // 0: under review, 2: review failed, 1: approved
            if (mServiceItem.serviceCheckResult == 0) {
                holder.serviceImageState.setBackgroundResource(R.drawable.service_checking);

            } else if (mServiceItem.serviceCheckResult == 2) {
                holder.serviceImageState.setBackgroundResource(R.drawable.service_check_fail);
            } else if (mServiceItem.serviceCheckResult == 1) {
                // An approved service with isSell 0 shows the not-on-sale badge, and an approved
                // service that is on sale shows no badge.
                if (mServiceItem.isSell == 0) {
                    holder.serviceImageState.setBackgroundResource(R.drawable.service_no_sale);
                } else {
                    holder.serviceImageState.setVisibility(View.GONE);
                }
            } else {
                // Any other review value hides the badge.
                holder.serviceImageState.setVisibility(View.GONE);
            }
            // Labels are placed only on the first bind of a position after construction or
            // refresh(). Later binds return here and leave the label views as they are. Services
            // with no label only have the label views hidden.
            if (isAddLabel.get(position, false)) {
                return view;
            }
            int nowrandom;
            // All six label views are hidden first, which removes labels left over from whatever
            // item this recycled view showed before.
            for (int i = 0; i < holder.labels.length; i++) {
                holder.labels[i].setVisibility(View.INVISIBLE);
            }
            if (StringUtils.isEmpty(mServiceItem.label)) {
                return view;
            }
            // Full-width commas are converted first so both comma forms split. For example,
            // "a，b,c" gives ["a", "b", "c"]. getRandom has five slots to give, so at most the
            // first five labels are placed.
            String[] labels = mServiceItem.label.replaceAll("，", ",").split(",");
            for (int i = 0; i < labels.length && i < 5; i++) {
                // Each label goes to a distinct random slot from 0 to 4.
                nowrandom = getRandom();
                holder.labels[nowrandom].setVisibility(View.VISIBLE);
                holder.labels[nowrandom].setText(labels[i]);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.labels[nowrandom]
                        .getLayoutParams();
                // Shorter labels get a wider margin: 8dp for up to 2 characters, 6dp for 3 to 4,
                // and 3dp for longer ones. For example, a 3-character label gets dip2px of 6.
                int margin;
                if (labels[i].length() <= 2) {
                    margin = StringUtils.dip2px(mContext, 8);
                } else if (2 < labels[i].length() && labels[i].length() <= 4) {
                    margin = StringUtils.dip2px(mContext, 6);
                } else
                    margin = StringUtils.dip2px(mContext, 3);
                // Slots 0 to 2 take the margin on the left, and slots 3 and 4 take it on the
                // right.
                if (nowrandom <= 2) {
                    params.leftMargin = margin;
                } else {
                    params.rightMargin = margin;
                }
                holder.labels[nowrandom].setLayoutParams(params);
                // Recording the slot stops getRandom from returning it again for this item.
                preRandoms.add(nowrandom);
            }
            // Emptied after the loop so the next item can use all five slots again.
            preRandoms.clear();
            isAddLabel.put(position, true);
        }
        return view;
    }

    /**
     * Draws from 0 to 4 until the value is not in preRandoms. At most five labels are placed per
     * item, so a free slot remains on every call and the loop ends.
     */
    private int getRandom() {
        int now;
        while (preRandoms.contains(now = random.nextInt(5))) {
        }
        return now;
    }

    /**
     * Caches a cell's child views so recycled views skip findViewById; it is filled only for the
     * service layout.
     */
    static class ViewHolder {
        public ImageView serviceImage;
        public CircleImageView doctorHeadPic;
        public TextView doctorName;
        public TextView likeCount;
        public TextView serviceName;
        public TextView servicePrice;
        public TextView serviceDays;
        public TextView label1;
        public TextView label2;
        public TextView label3;
        public TextView label4;
        public TextView label5;
        public TextView label6;
        public TextView[] labels;
        public ImageView serviceImageState;
    }
}
