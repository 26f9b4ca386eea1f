/*
 * Binds drug records from a history case to a list of buttons, each labelled with the drug's name;
 * mContext and mList come from AbstractAdapter.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.HistoryCaseInfo;

import java.util.List;

public class PrescribeNameAdapter extends AbstractAdapter<HistoryCaseInfo.Drugs> {

    public PrescribeNameAdapter(Context context, List<HistoryCaseInfo.Drugs> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_prescribe_name, null);
            holder.prescribeNameBnt = (Button) convertView
                    .findViewById(R.id.prescribe_name_bt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Appending "" turns the name into a String, so a null name shows as the text "null".
        holder.prescribeNameBnt.setText(mList.get(position).getName() + "");
        return convertView;
    }

    static class ViewHolder {
        public Button prescribeNameBnt;
    }
}
