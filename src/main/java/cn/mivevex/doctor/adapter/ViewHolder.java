/*
 * Plain holder for one list row's text and image views, kept as the row's tag and reused when the
 * row is recycled.
 */
package cn.mivevex.doctor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.view.widget.CircleImageView;

/**
 * 私信的Item适配器的ViewHolder
 */
public class ViewHolder {
	public TextView patientName;
	public TextView patientMsg;
	public CircleImageView headImg;
	public TextView msgTime;
	public TextView badge;
	public ImageView patientState;
}
