/*
 * Backs a grid with one cell per URL in the array passed to the constructor. Each cell is inflated
 * once and keeps its ImageView as the view tag for reuse. On each bind the image is loaded through
 * ImageUtil and a click listener starts ShowChatImageActivity, passing that URL under the
 * "chatimage" extra.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.view.ShowChatImageActivity;

/**
 * Grid of the case photos sent in a chat message; tapping a photo opens it full screen.
 */
public class ChatReceiveCaseAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mUrls;

    public ChatReceiveCaseAdapter(Context context, String[] urls) {
        this.mContext = context;
        this.mUrls = urls;
    }

    @Override
    public int getCount() {
        // The array is stored as given, with no copy and no null check, so it must be non-null;
        // the cell count then stays fixed for the adapter's life.
        return mUrls.length;
    }

    @Override
    public Object getItem(int position) {
        return mUrls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView image;
        // A recycled cell already carries its ImageView in the tag, so findViewById runs only when
        // a cell is first inflated.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_adapter_receiver_case, null);
            image = (ImageView) convertView.findViewById(R.id.receiver_case_iv);
            convertView.setTag(image);
        } else {
            image = (ImageView) convertView.getTag();
        }
        ImageUtil.displayNormalImg(mUrls[position], image);
        // The listener is set again on every bind because a recycled ImageView still holds the
        // listener of its old row; position is final so the anonymous class captures the row being
        // bound now.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ShowChatImageActivity.class);
                intent.putExtra("chatimage", mUrls[position]);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }
}
