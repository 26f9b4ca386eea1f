package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mivevex.doctor.R;

import java.util.List;

/**
 * Quick-reply phrases. Works on the caller's list itself, which the caller also edits and reads.
 */
public class SendLanguageAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mList;

    public SendLanguageAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.mList = list;
    }

    /** A new phrase goes first, as it is stored first in the saved string. */
    public void addData(String content) {
        mList.add(0, content);
        notifyDataSetChanged();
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
        TextView content;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_send_language, null);
            content = (TextView) convertView.findViewById(R.id.send_language_item_tv);
            convertView.setTag(content);
        } else {
            content = (TextView) convertView.getTag();
        }
        content.setText(mList.get(position));
        return convertView;
    }
}
