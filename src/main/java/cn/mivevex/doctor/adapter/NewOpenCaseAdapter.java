/*
 * Binds timeline entries to three row layouts chosen by each entry's type string: "trace" rows
 * show record text, "solution" rows show a numbered plan title with its drug list, and every other
 * row is drawn as a case row. getItemViewType turns the string into a view type and getView uses
 * that same value to pick the builder method, so a recycled view handed back for a type carries
 * that type's holder. Case rows show the description, a photo grid, past treatment and bad-habit
 * text built by showPatientBadhabits. Tapping a case row opens DetailCaseActivity with the entry's
 * items and the customerId given to the constructor.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.DetailCaseActivity;
import cn.mivevex.doctor.view.widget.InnerGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 病历列表的Adapter（类型：记录、方案、病历）
 */
public class NewOpenCaseAdapter extends BaseAdapter {

    /**
     * Entries backing the list; never null after construction because a null argument is replaced
     * by an empty list, which gives a count of zero.
     */
    private List<DoctorTimeLinesInfo.TimeLineData> mList;
    private Context mContext;
    /**
     * View-type ids 1 to 3 from getItemViewType; TYPE_COUNT of 4 keeps every id below
     * getViewTypeCount, as the BaseAdapter contract requires.
     */
    private static int TRACE = 1; // 记录
    private static int SOLUTION = 2; // 方案
    private static int CASE = 3;// 病历
    private static int TYPE_COUNT = 4;
    /**
     * Only read by getSolutionItem to choose where plan numbering starts.
     */
    private int counts;
    /**
     * Passed unchanged to DetailCaseActivity when a case row is tapped.
     */
    private int customerId;

    public NewOpenCaseAdapter(Context mContext, List<DoctorTimeLinesInfo.TimeLineData> list, int counts, int customerId) {
        super();
        this.mContext = mContext;
        if (list == null) {
            mList = new ArrayList<DoctorTimeLinesInfo.TimeLineData>();
        } else {
            this.mList = list;
        }
        this.counts = counts;
        this.customerId = customerId;
    }

    @Override
    public int getItemViewType(int position) {
        // Compares the entry's type string with the three literals; type must be non-null because
        // equals is called on it, and any other value yields -1.
        return mList.get(position).type.equals("trace") ? TRACE : mList.get(position).type
                .equals("solution") ? SOLUTION : mList.get(position).type.equals("case") ? CASE : -1;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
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
        int type = getItemViewType(position);
        // Anything that is not TRACE or SOLUTION, including -1, is drawn by getCaseItem.
        return type == TRACE ? getTraceItem(position, convertView) : type == SOLUTION ? getSolutionItem(
                position, convertView) : getCaseItem(position, convertView);
    }

    /**
     * 病历
     */
    private View getCaseItem(final int position, View convertView) {
        ViewHolderCaseMore holder;
        // A new row is inflated and its children looked up once, then the holder rides on the
        // view's tag so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolderCaseMore();
            convertView = View.inflate(mContext, R.layout.item_inner_open_case, null);
            holder.caseMoreDes = (TextView) convertView.findViewById(R.id.open_case_more_des);
            holder.caseMoreGv = (InnerGridView) convertView.findViewById(R.id.open_case_more_gv);
            holder.caseMoreSolution = (TextView) convertView.findViewById(R.id.open_case_solution);
            holder.caseMoreBadHabits = (TextView) convertView
                    .findViewById(R.id.open_case_badhabits);
            holder.caseMoreLl = (LinearLayout) convertView
                    .findViewById(R.id.open_more_case_rl_root_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderCaseMore) convertView.getTag();
        }
        // Each text field falls back to a fixed placeholder when the entry has no value, so a
        // recycled row never keeps the previous entry's text.
        if (!StringUtils.isEmpty(mList.get(position).description)) {
            holder.caseMoreDes.setText(mList.get(position).description);
        } else {
            holder.caseMoreDes.setText("暂时没有描述症状");
        }
        // The photo grid is hidden when there are no URLs; otherwise a new
        // PatientCaseGridViewAdapter is set on every bind.
        if (mList.get(position).descriptionPhotoUrls != null
                && mList.get(position).descriptionPhotoUrls
                .size() > 0) {
            holder.caseMoreGv.setVisibility(View.VISIBLE);
            holder.caseMoreGv.setAdapter(new PatientCaseGridViewAdapter(mContext, mList
                    .get(position).descriptionPhotoUrls));
        } else {
            holder.caseMoreGv.setVisibility(View.GONE);
        }
        if (!StringUtils.isEmpty(mList.get(position).solution)) {
            holder.caseMoreSolution.setText(mList.get(position).solution);
        } else {
            holder.caseMoreSolution.setText("暂时没有描述往期治疗");
        }
        // A null items list and a list that yields empty text both show the same no-bad-habits
        // placeholder.
        if (mList.get(position).items == null) {
            holder.caseMoreBadHabits.setText("暂时没有描述不良习惯");
        } else {
            String showPatientBadhabits = showPatientBadhabits(mList
                    .get(position).items);
            if (StringUtils.isEmpty(showPatientBadhabits)) {
                holder.caseMoreBadHabits.setText("暂时没有描述不良习惯");
            } else {
                holder.caseMoreBadHabits.setText(showPatientBadhabits);
            }
        }
        // The listener is replaced on every bind, so a recycled row opens the entry at its current
        // position.
        holder.caseMoreLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DetailCaseActivity.class);
                // Sends the entry's raw items list rather than the joined text, so the detail
                // screen gets the full questions and options.
                intent.putExtra("items", mList.get(position).items);
                intent.putExtra("customerId", customerId);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }


    // 患者不良习惯
    private String showPatientBadhabits(List<DoctorTimeLinesInfo.Items> items) {
        // Builds the bad-habit text from items flagged isShow == 1, and returns an empty string
        // when no item is flagged. An option with optionId 0 carries free text: its non-empty name
        // is appended to des, and its name is removed from the selected names. Remaining selected
        // names are appended to des with the 、 separator. hasOptionName and badhabits hold the
        // optionIds and selected names of the current shown item only.
        List<Integer> isShow = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            isShow.add(items.get(i).isShow);
        }
        String des = "";
        // Example: one shown item with options {id 0, "A", selected} and {id 3, "B", selected}:
        // badhabits becomes [A, B], the id-0 pass appends A to des and removes it from badhabits,
        // and the final loop adds B, giving "A、B".
        if (isShow.contains(1)) {
            List<String> badhabits = new ArrayList<String>();
            List<Integer> hasOptionName = new ArrayList<Integer>();
            for (int i = 0; i < isShow.size(); i++) {
                // 显示
                if (isShow.get(i) == 1) {
                    // Cleared for each shown item while des keeps growing, so text from several
                    // shown items ends up joined in one string.
                    badhabits.clear();
                    hasOptionName.clear();
                    for (int j = 0; j < items.get(i).options.size(); j++) {
                        hasOptionName.add(items.get(i).options.get(j).optionId);
                        if (items.get(i).options.get(j).isSelect) {
                            badhabits.add(items.get(i).options.get(j).optionName);
                        }
                    }
                    if (hasOptionName.contains(0)) {
                        for (int j = 0; j < hasOptionName.size(); j++) {
                            if (hasOptionName.get(j) == 0) {
                                if (items.get(i).options.size() > j
                                        && !StringUtils.isEmpty(items.get(i).options.get(j).optionName)) {
                                    des += (StringUtils.isEmpty(des) ? "" : "、") + items.get(i).options.get(j).optionName;
                                }
                                if (items.get(i).options.get(j).isSelect) {
                                    // Removing the free-text name here keeps the loop below from
                                    // appending it a second time.
                                    badhabits.remove(items.get(i).options.get(j).optionName);
                                }
                            }
                        }
                    }
                    if (badhabits != null && badhabits.size() > 0) {
                        for (int j = 0; j < badhabits.size(); j++) {
                            if (!StringUtils.isEmpty(des)) {
                                des += "、" + badhabits.get(j);
                            } else {
                                des += badhabits.get(j);
                            }
                        }
                    }
                }
            }
            return des;
        }
        return des;
    }

    /**
     * 记录
     */
    private View getTraceItem(int position, View convertView) {
        ViewHolderWrite holder;
        if (convertView == null) {
            holder = new ViewHolderWrite();
            convertView = View.inflate(mContext, R.layout.item_inner_open_trance, null);
            holder.openCaseWriteTv = (TextView) convertView.findViewById(R.id.open_case_write_tv);
            holder.openCaseWriteGv = (InnerGridView) convertView.findViewById(R.id.open_case_write_gv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderWrite) convertView.getTag();
        }
        // Only the text is bound; the grid view kept in the holder is not filled here.
        if (!StringUtils.isEmpty(mList.get(position).content)) {
            holder.openCaseWriteTv.setText(mList.get(position).content);
        } else {
            holder.openCaseWriteTv.setText("今天还未添加记录");
        }
        return convertView;
    }

    /**
     * 方案
     */
    private View getSolutionItem(int position, View convertView) {
        ViewHolderCase holder;
        if (convertView == null) {
            holder = new ViewHolderCase();
            convertView = View.inflate(mContext, R.layout.item_inner_open_solution, null);
            holder.openCaseItemTv = (TextView) convertView.findViewById(R.id.open_case_item_case);
            holder.openCaseItemDrugTv = (TextView) convertView.findViewById(R.id.open_case_item_drug);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderCase) convertView.getTag();
        }
        // Example: with counts 0, position 0 is titled plan 1; with any other counts, position 2
        // is titled plan 2.
        if (counts == 0) {
            holder.openCaseItemTv.setText("方案" + (1 + position));
        } else {
            holder.openCaseItemTv.setText("方案" + (position));
        }
        StringBuilder name = new StringBuilder();
        // Joins each drug as name, amount and unit, with 、 between drugs and none after the last;
        // drugs A 10 mg and B 5 g give "A10mg、B5g", and an empty list leaves the text empty.
        for (int i = 0; i < mList.get(position).drugs.size(); i++) {
            DoctorTimeLinesInfo.Drugs drugs = mList.get(position).drugs.get(i);
            if (i == (mList.get(position).drugs.size() - 1)) {
                name.append(drugs.name + drugs.amount + drugs.unit);
            } else {
                name.append(drugs.name + drugs.amount + drugs.unit + "、");
            }
        }
        holder.openCaseItemDrugTv.setText(name.toString());
        return convertView;
    }

    /**
     * Holders cache the child views of each layout, one holder class per row type, stored in the
     * row's tag.
     */
    static class ViewHolderWrite {
        public TextView openCaseWriteTv;
        public InnerGridView openCaseWriteGv;
    }

    static class ViewHolderCase {
        public TextView openCaseItemTv;
        public TextView openCaseItemDrugTv;
    }

    static class ViewHolderCaseMore {
        public TextView caseMoreDes;
        public InnerGridView caseMoreGv;
        public TextView caseMoreSolution;
        public TextView caseMoreBadHabits;
        public LinearLayout caseMoreLl;
    }
}
