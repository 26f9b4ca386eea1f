/*
 * Renders a numbered question-and-answer list for items plus one footer row after the last
 * question. Each position's view is built once and kept in map; convertView is ignored, so every
 * row stays in memory for the adapter's life. Selected options with a nonzero optionId become
 * separate TextViews in the answers container, while a selected option with optionId 0 puts its
 * name in answerOwn. isAddTv records which positions already had their answer views added.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;

import java.util.List;

public class RightListAdapter extends BaseAdapter {
    private List<DoctorTimeLinesInfo.Items> datas;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Keyed by position; a cached view is returned as it is on later calls, so only the number and
     * question text are rebound.
     */
    private SparseArray<View> map = new SparseArray<>();
    private SparseBooleanArray isAddTv = new SparseBooleanArray();

    public RightListAdapter(Context context, List<DoctorTimeLinesInfo.Items> list) {
        this.datas = list;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // One more than the item count, leaving room for the footer at index datas.size().
        return datas.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the footer row; every question row is type 0.
        return position == datas.size() ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view;

        if (map.get(position) == null) {
            // 该位置还没有缓存的视图：题目项用问答布局，最后一项用尾部布局
            if (position < datas.size()) {
                view = inflater.inflate(R.layout.item_rightlist, null);
                holder = new ViewHolder();
                holder.position = (TextView) view
                        .findViewById(R.id.item_rightlist_position);
                holder.question = (TextView) view
                        .findViewById(R.id.item_rightlist_question);
                holder.answers = (LinearLayout) view
                        .findViewById(R.id.item_rightlist_answers);
                holder.answerOwn = (TextView) view
                        .findViewById(R.id.item_rightlist_answers_own);
                // Keeps answer TextViews from being added twice for the same position.
                if (!isAddTv.get(position, false)) {
                    List<DoctorTimeLinesInfo.Option> options = datas.get(position).options;
                    if ((options != null) && (options.size() > 0)) {
                        for (int i = 0; i < options.size(); i++) {
                            DoctorTimeLinesInfo.Option option = options.get(i);
                            if (option.optionId == 0) {
                                if (option.isSelect) {
                                    holder.answerOwn
                                            .setText(options.get(i).optionName);
                                }
                            } else {
                                if (option.isSelect) {
                                    TextView textView = new TextView(context);
                                    textView.setText(option.optionName);
                                    // The size is read as a pixel dimension and applied in px
                                    // units, so the resource value is not scaled a second time.
                                    textView.setTextSize(
                                            TypedValue.COMPLEX_UNIT_PX,
                                            context.getResources().getDimensionPixelSize(R.dimen.case_detail_text_size));
                                    textView.setTextColor(context.getResources()
                                            .getColor(R.color.c333333));
                                    holder.answers.addView(textView);
                                }
                            }

                        }
                    }
                    isAddTv.put(position, true);
                }
                map.put(position, view);
                view.setTag(holder);
            } else {
                view = inflater.inflate(R.layout.item_rightlist_lastitem, null);
                map.put(position, view);
            }
        } else {
            // A cached footer view has no tag, so holder is null here; the position check below
            // keeps the footer from being bound.
            view = map.get(position);
            holder = (ViewHolder) view.getTag();
        }

        if (position < (datas.size())) {
            // Numbers questions from 1 followed by 、, so position 0 shows "1、".
            holder.position.setText((position + 1)
                    + "、");
            holder.question.setText(datas.get(position).question);
        }

        return view;
    }

    private class ViewHolder {
        TextView position;
        TextView question;
        LinearLayout answers;
        TextView answerOwn;
    }
}
