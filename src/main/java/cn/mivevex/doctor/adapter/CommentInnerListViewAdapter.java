/*
 * Shows a comment's replies one per line, each prefixed in red by who sent it. sendDirection picks
 * the label: 1 is the doctor, 2 is the other party by remark name or else name, and 0 is an
 * unknown placeholder. addComment appends a reply to the adapter's list and refreshes.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorServiceCommentInfo;
import cn.mivevex.doctor.utils.StringUtils;

import java.util.List;

public class CommentInnerListViewAdapter extends AbstractAdapter<DoctorServiceCommentInfo.Additionals> {

	public CommentInnerListViewAdapter(Context context,List<DoctorServiceCommentInfo.Additionals> datas) {
		super(context, datas);

	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment_innerlistview_item, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.textView = (TextView)convertView.findViewById(R.id.inner_listview_textview);
			
			convertView.setTag(viewHolder);
		
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		SpannableString sp = null;
		if (mList.get(position).sendDirection == 1) {
			sp = new SpannableString("医生回复："+mList.get(position).content);
			// Red covers the first five characters, which is exactly the fixed doctor-reply prefix
			// including the full-width colon.
			sp.setSpan(new ForegroundColorSpan(Color.RED), 0, 5,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}else if (mList.get(position).sendDirection == 2) {
			if (!StringUtils.isEmpty(mList.get(position).remarkName)) {
				sp = new SpannableString(mList.get(position).remarkName+"回复："+mList.get(position).content);
				// The span covers the name plus the three-character reply label. A two-character
				// name colors characters 0 to 5.
				sp.setSpan(new ForegroundColorSpan(Color.RED), 0, mList.get(position).remarkName.length()+3,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}else {
				sp = new SpannableString(mList.get(position).name+"回复："+mList.get(position).content);
				sp.setSpan(new ForegroundColorSpan(Color.RED), 0, mList.get(position).name.length()+3,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		
		}else if (mList.get(position).sendDirection == 0) {
			sp = new SpannableString("未知评论");
		}
		
		// For any sendDirection other than 0, 1 or 2, sp stays null and is passed as is.
		viewHolder.textView.setText(sp);
		
		return convertView;
	}
	
	
	public void addComment(DoctorServiceCommentInfo.Additionals comment){
		if (comment != null) {
			mList.add(comment);
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {

		TextView textView;
	}

}
