/*
 * Lists weekday entries for a repeating work schedule, showing each weekday name with a check mark
 * visible only when the entry is marked selected. Entries are read from mList inherited from
 * AbstractAdapter, and rows are reused through a holder stored in the view's tag.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.RepeatWorkTimeInfo;

import java.util.List;

public class RepeatWorkTimeAdapter extends AbstractAdapter<RepeatWorkTimeInfo> {

    public RepeatWorkTimeAdapter(Context context, List<RepeatWorkTimeInfo> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_repeat_work_time, null);
            holder.weekName = (TextView) convertView
                    .findViewById(R.id.week_name);
            holder.selectState = (ImageView) convertView
                    .findViewById(R.id.check_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.weekName.setText(mList.get(position).getWorkTimeWeek());
        // Both branches set visibility, so a recycled row never keeps the previous entry's check
        // state.
        if (mList.get(position).isSelectWeek()) {
            holder.selectState.setVisibility(View.VISIBLE);
        } else {
            holder.selectState.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        public TextView weekName;
        public ImageView selectState;
    }

}
