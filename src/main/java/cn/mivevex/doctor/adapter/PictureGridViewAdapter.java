/*
 * Shows local image files in a GridView, but getView only tags each cell with its
 * "file:/"-prefixed path and resets recycled cells to a default image. Loading happens in
 * loadImage, driven by scroll callbacks the adapter registers on the same grid. loadImage finds
 * each visible cell by its path tag and hands it to ImageUtil, once for the first visible range
 * and again whenever scrolling stops. notifyDataSetChanged re-arms the first-load flag so new data
 * loads on the next scroll callback without waiting for scrolling to stop.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.ImageUtil;

import java.util.List;

public class PictureGridViewAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener {
    private List<String> data;
    private LayoutInflater inflater;
    private GridView mGridView;
    private Context context;
    // gridview第一个可见项position
    private int mfirst;
    // gridview的可见项数量
    private int mcount;
    // 第一次进入页面标志
    private boolean isFirstIn = true;

    public PictureGridViewAdapter(Context context, GridView mGridView, List<String> data) {
        this.mGridView = mGridView;
        this.data = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The adapter listens to the grid passed here, and loadImage searches that same grid by
        // tag, so it must be the grid this adapter is set on.
        mGridView.setOnScrollListener(this);
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // loadImage rebuilds the same prefixed path, so the two must stay identical for
        // findViewWithTag to find the cell.
        String path = "file:/" + data.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_photo_gridview, null);
            viewHolder = new ViewHolder();
            viewHolder.myImageView = (ImageView) convertView.findViewById(R.id.photo_gridview_image);
            convertView.setTag(viewHolder);
        } else {
            // A recycled cell is reset to the logo so it does not show the previous image until
            // the next load.
            viewHolder = (ViewHolder) convertView.getTag();
            // 先设置一个默认图片
            viewHolder.myImageView.setImageResource(R.drawable.logo);
        }
        // 设置每个图片的一个唯一标识
        viewHolder.myImageView.setTag(path);
        return convertView;
    }

    /**
     * Walks positions mfirst to mfirst + mcount - 1 and skips any whose tagged cell is not found;
     * mfirst 4 with mcount 6 loads positions 4 to 9.
     */
    private void loadImage(int mfirst, int mcount) {
        for (int i = mfirst; i < mfirst + mcount; i++) {
            String path = "file:/" + getItem(i);
            ImageView imageView = (ImageView) mGridView.findViewWithTag(path);
            if (imageView != null) {
                ImageUtil.displayNormalImgLocation(path, imageView);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            loadImage(mfirst, mcount);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Records the visible range on every scroll event so the idle handler loads exactly what
        // is on screen.
        mfirst = firstVisibleItem;
        mcount = visibleItemCount;

        // The first callback that reports visible items loads them immediately, since no idle
        // transition happens before the user scrolls.
        if (isFirstIn && visibleItemCount > 0) {
            loadImage(firstVisibleItem, visibleItemCount);
            isFirstIn = false;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        isFirstIn = true;
        super.notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView myImageView;
    }

}
