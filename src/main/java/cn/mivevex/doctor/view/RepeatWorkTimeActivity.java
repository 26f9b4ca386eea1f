/*
 * Lets the user pick the weekdays a schedule repeats on and hands the choice back to the caller.
 * initData takes the list from the repeatWeekList extra, or builds seven unselected days from two
 * resource arrays. Tapping a row flips that day's flag. 保存 returns the whole list with RESULT_OK
 * only if the selected days' values combine to nonzero, and the back arrow leaves without a
 * result.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.RepeatWorkTimeAdapter;
import cn.mivevex.doctor.mode.RepeatWorkTimeInfo;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 排班模块中重复
 */
public class RepeatWorkTimeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ArrayList<RepeatWorkTimeInfo> repeatWeekList;
    private RepeatWorkTimeAdapter repeatAdapter;
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.select_repeak_work_time)
    private ListView selectRepeakWorkTime;
    @ViewInject(R.id.save)
    private TextView save;

    @Override
    protected int initLayout() {
        return R.layout.activity_repeat_work_time;
    }

    @Override
    protected void initView() {
        save.setVisibility(View.VISIBLE);
        title.setText("重复");
        save.setText("保存");
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        selectRepeakWorkTime.setOnItemClickListener(this);
    }

    @Override
    protected void initData() {
        // A list passed in keeps its earlier selections. Otherwise the name and value arrays are
        // read by the same index, so each must hold at least seven entries.
        repeatWeekList = (ArrayList<RepeatWorkTimeInfo>) getIntent().getSerializableExtra("repeatWeekList");
        if (repeatWeekList == null) {
            repeatWeekList = new ArrayList<RepeatWorkTimeInfo>();
            String[] repeakWorkTimeWeek = getResources().getStringArray(R.array.repeak_work_time_week);
            int[] repeakWorkTimeInt = getResources().getIntArray(R.array.repeak_work_time_int);
            for (int i = 0; i < 7; i++) {
                RepeatWorkTimeInfo repeatWorkTimeInfo = new RepeatWorkTimeInfo(repeakWorkTimeWeek[i], repeakWorkTimeInt[i], false);
                repeatWeekList.add(repeatWorkTimeInfo);
            }
        }
        // The adapter gets the same list object, so flag changes made in onItemClick show after
        // notifyDataSetChanged.
        repeatAdapter = new RepeatWorkTimeAdapter(RepeatWorkTimeActivity.this, repeatWeekList);
        selectRepeakWorkTime.setAdapter(repeatAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_left_menu:
                finish();
                break;
            case R.id.save:
                // The selected days' values are combined with bitwise OR. The result is used only
                // to refuse an empty choice, and the list itself is what goes back to the caller.
                int selectInt = 0;
                for (int i = 0; i < repeatWeekList.size(); i++) {
                    if (repeatWeekList.get(i).isSelectWeek()) {
                        selectInt = selectInt | repeatWeekList.get(i).getWorkTimeInt();
                    }
                }
                if (selectInt == 0) {
                    ToastUtils.show(RepeatWorkTimeActivity.this, "请添加在诊重复星期!");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("repeatWeekList", repeatWeekList);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each tap toggles the flag, so tapping a day twice restores it.
        repeatWeekList.get(position).setSelectWeek(!(repeatWeekList.get(position).isSelectWeek()));
        repeatAdapter.notifyDataSetChanged();
    }
}
