/*
 * Shows a list of image URLs as square cells in a grid, loading each through ImageUtil and opening
 * ShowChatImageActivity with that URL when a cell is tapped. The item layout's root is used
 * directly as the ImageView, and a null URL list is replaced with an empty one so the grid shows
 * no cells. NewOpenCaseAdapter creates one of these for each case row's description photos.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.ShowChatImageActivity;

import java.util.ArrayList;
import java.util.List;

public class PatientCaseGridViewAdapter extends BaseAdapter {

    private List<String> mList;
    private Context context;

    public PatientCaseGridViewAdapter(Context context, List<String> datas) {
        this.context = context;
        if (datas == null) {
            mList = new ArrayList<String>();
        } else {
            this.mList = datas;
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHoler viewHoler;
        if (convertView == null) {
            viewHoler = new ViewHoler();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_patient_case_gridview, null);
            // Width and height both come from StringUtils.px2dip applied to 250, so every cell is
            // square.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(StringUtils.px2dip(context,
                    250.0F), StringUtils.px2dip(context, 250.0F));
            // The inflated root itself is cast to ImageView, so the layout's root element must be
            // an ImageView.
            viewHoler.imageView = (ImageView) convertView;
            convertView.setLayoutParams(params);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }
        // A new listener carrying this position is attached on every bind, so a recycled cell
        // opens the image it now shows.
        viewHoler.imageView.setOnClickListener(new ShowPhotoClick(position));
        ImageUtil.displayNormalImg(mList.get(position), viewHoler.imageView);
        return convertView;
    }

    static class ViewHoler {
        ImageView imageView;
    }

    /**
     * Keeps the position from bind time and reads the URL from mList only when the cell is tapped.
     */
    class ShowPhotoClick implements View.OnClickListener {
        private int position;

        public ShowPhotoClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,ShowChatImageActivity.class);
            intent.putExtra("chatimage", mList.get(position));
            context.startActivity(intent);
        }

    }
}
