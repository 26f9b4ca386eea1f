/*
 * Lists service comments, each with avatar, display name, text, time and an embedded list of
 * replies. getView creates one CommentInnerListViewAdapter per position the first time that
 * position is shown and caches it in a SparseArray. Reused rows therefore get the adapter for
 * their current position, and addComment can append a reply to it. The cache is keyed only by
 * position and nothing here clears it.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorServiceCommentInfo;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.OnClickInnerListView;

import java.util.List;

public class CommentListViewAdapter extends AbstractAdapter<DoctorServiceCommentInfo.Comments> {
	
	private SparseArray<CommentInnerListViewAdapter> map = new SparseArray<CommentInnerListViewAdapter>();
	
	public CommentListViewAdapter(Context context, List<DoctorServiceCommentInfo.Comments> datas) {
		super(context, datas);
	}

	@Override
	public View getView(int position ,View convertView) {

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_detail_comment_listview_item,null);
			viewHolder.headpicture = (CircleImageView) convertView
					.findViewById(R.id.item_detail_listview_headpicture);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.item_detail_listview_name);
			viewHolder.comment = (TextView)convertView.findViewById(R.id.item_detail_listview_content);
			viewHolder.time = (TextView)convertView.findViewById(R.id.item_detail_listview_time);
			viewHolder.commentListView = (OnClickInnerListView)convertView.findViewById(R.id.item_detail_listview_reply);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A fixed size suffix is appended to the avatar address before loading.
		ImageUtil.displayNormalImgCustomer(mList.get(position).avatar+"@!avatar150x150", viewHolder.headpicture);
		viewHolder.time.setText(TimeUtil.timeSimple(mList.get(position).time));
		// Prefers the remark name and falls back to the plain name when the remark name is empty.
		if (!StringUtils.isEmpty(mList.get(position).remarkName)) {
			viewHolder.name.setText(mList.get(position).remarkName);
		}else {
			viewHolder.name.setText(mList.get(position).name);
		}
		viewHolder.comment.setText(mList.get(position).content);
		
		// Only the first display of a position builds its reply adapter; later binds reuse it.
		if (map.get(position) == null) {
			map.put(position, new CommentInnerListViewAdapter(mContext,mList.get(position).additionals));
		}
			
		viewHolder.commentListView.setAdapter(map.get(position));
		
		return convertView;
	}
	
	/**
	 * The position must already have been displayed, since map.get gives null for positions
	 * getView has not cached.
	 */
	public void addComment(int position,DoctorServiceCommentInfo.Additionals comment){
		if (comment != null) {
			map.get(position).addComment(comment);
		}
	}
	
	private static class ViewHolder {
		CircleImageView headpicture;
		TextView name;
		TextView comment;
		TextView time;
		OnClickInnerListView commentListView;
	}
	
}
