/*
 * Binds customer records to the shared item_msg row for both the patient list and the message tab,
 * with isMsgPager fixed at construction. Each row shows an avatar, the remark name when present or
 * else the real name, the description, the service end time and an icon for whether service is
 * still running. mContext and mList are inherited from AbstractAdapter; this class supplies only
 * the row binding through the two-argument getView.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.PatientInfo;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.util.List;

/**
 * 我的患者和消息Tab的Adapter
 */
public class PatientAdapter extends AbstractAdapter<PatientInfo.Customers> {

    /**
     * When false, the unread badge is hidden on every row.
     */
    private boolean isMsgPager;

    public PatientAdapter(Context context, List<PatientInfo.Customers> datas, boolean isMsgPager) {
        super(context, datas);
        this.isMsgPager = isMsgPager;
    }

    @Override
    public View getView(int position, View convertView) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_msg, null);
            holder.headImg = (CircleImageView) convertView
                    .findViewById(R.id.msg_item_headimg);
            holder.patientState = (ImageView) convertView
                    .findViewById(R.id.msg_item_state);
            holder.patientName = (TextView) convertView
                    .findViewById(R.id.msg_item_patientname);
            holder.patientMsg = (TextView) convertView
                    .findViewById(R.id.msg_item_patientmsg);
            holder.msgTime = (TextView) convertView.findViewById(R.id.msg_item_time);
            holder.badge = (TextView) convertView
                    .findViewById(R.id.msg_txt_Badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The badge is only ever hidden here; on the message tab its visibility is left as the
        // layout sets it.
        if (isMsgPager == false) {
            holder.badge.setVisibility(View.GONE);
        }
        // A fixed size suffix is appended to the avatar URL before it is handed to ImageUtil.
        ImageUtil.displayNormalImgCustomer(mList.get(position).avatar + "@!avatar150x150", holder.headImg);
        if (!StringUtils.isEmpty(mList.get(position).remarkName)) {
            holder.patientName.setText(mList.get(position).remarkName);
        } else {
            holder.patientName.setText(mList.get(position).name);
        }
        holder.patientMsg.setText(mList.get(position).description);
        // endTime is treated as epoch milliseconds, both for the displayed date and for the clock
        // comparison below.
        holder.msgTime.setText(TimeUtil.fullTime(
                (mList.get(position).endTime).longValue()) + "  到期");
        // An end time later than now shows the in-service icon; an equal or earlier one shows the
        // expired icon.
        if ((mList.get(position).endTime) > System.currentTimeMillis()) {
            holder.patientState.setBackgroundResource(R.drawable.service_ing);
        } else {
            holder.patientState
                    .setBackgroundResource(R.drawable.service_expire);
        }
        return convertView;
    }


}
