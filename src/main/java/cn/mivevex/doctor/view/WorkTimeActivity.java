/*
 * Lists online times, lets the user delete one through a swipe menu, and opens AddWorkTimeActivity
 * to add more. The server sends times as two lists, one-off times and recurring times. Both are
 * merged into onlineTimes with the recurring entries first, and that list backs the adapter and is
 * indexed by swipe-delete positions. initData shows an empty-state image when both lists are
 * empty, and a tappable error image when the request fails; tapping that image calls initData
 * again. A successful return from the add screen fetches the lists again and rebuilds the adapter.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.WorkTimeAdapter;
import cn.mivevex.doctor.manager.DoctorOnlineTimesManager;
import cn.mivevex.doctor.mode.WorkTimeInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenu;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuCreator;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuItem;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class WorkTimeActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.work_time_listview)
    private SwipeMenuListView workTimeListView;
    @ViewInject(R.id.save)
    private TextView save;
    @ViewInject(R.id.no_data_rl)
    private RelativeLayout noDataRl;
    @ViewInject(R.id.no_data_iv)
    private ImageView noDataIv;
    private Gson gson;
    private DoctorOnlineTimesManager manager;
    private WorkTimeAdapter workTimeAdapter;
    /**
     * Merged list given to the adapter. Swipe positions index into it, so it is replaced each time
     * a new adapter is built.
     */
    private List<WorkTimeInfo.OnlineTimes> onlineTimes;
    private List<WorkTimeInfo.OnlineRecycleTimes> onlineRecycleTimes;
    private WorkTimeInfo workTimeInfo;

    @Override
    protected int initLayout() {
        return R.layout.activity_work_time;
    }

    @Override
    protected void initView() {
        // The title-bar save view is reused here as the add button that opens the add screen.
        save.setVisibility(View.VISIBLE);
        title.setText("在诊时间");
        save.setText("添加时间");
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        noDataIv.setOnClickListener(this);
        initListViewMenu();
    }

    @Override
    protected void initData() {
        if (manager == null) {
            manager = new DoctorOnlineTimesManager(WorkTimeActivity.this);
        }
        manager.getOnlineTimes(new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                if (gson == null) {
                    gson = new Gson();
                }
                noDataRl.setVisibility(View.GONE);
                workTimeListView.setVisibility(View.VISIBLE);
                workTimeInfo = gson.fromJson(result, WorkTimeInfo.class);
                onlineTimes = workTimeInfo.data.onlineTimes;
                onlineRecycleTimes = workTimeInfo.data.onlineRecycleTimes;

                // Either list being non-empty is enough to show the list. The nested branches only
                // decide how the two are merged.
                if ((onlineTimes != null && onlineTimes.size() != 0) || (onlineRecycleTimes != null && onlineRecycleTimes.size() != 0)) {
                        if (onlineTimes != null) {
                            if (onlineRecycleTimes != null && onlineRecycleTimes.size() > 0) {
                                onlineTimes = joinRecycleTimeList(onlineTimes, onlineRecycleTimes);
                            }
                        } else if (onlineRecycleTimes != null && onlineRecycleTimes.size() > 0) {
                            // The reply had no one-off list, so the recurring entries go into a
                            // new empty list.
                            onlineTimes = new ArrayList<WorkTimeInfo.OnlineTimes>();
                            onlineTimes = joinRecycleTimeList(onlineTimes, onlineRecycleTimes);
                        }
                        workTimeAdapter = new WorkTimeAdapter(WorkTimeActivity.this, onlineTimes);
                        workTimeListView.setAdapter(workTimeAdapter);
                } else {
                    noDataRl.setVisibility(View.VISIBLE);
                    // In the empty state the image is not clickable, so it cannot trigger a
                    // reload. Only the error state below can.
                    noDataIv.setBackgroundResource(R.drawable.no_data_job_time);
                    noDataIv.setClickable(false);
                    workTimeListView.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onError(String error) {
                noDataRl.setVisibility(View.VISIBLE);
                noDataIv.setBackgroundResource(R.drawable.load_error);
                // Made clickable so a tap on the error image reaches onClick and retries initData.
                noDataIv.setClickable(true);
                workTimeListView.setVisibility(View.GONE);
                return false;
            }

        });
    }

    /**
     * Inserts each recurring entry at index i, so they keep their order and all land ahead of the
     * existing entries. For example, [A, B] with recurring [R1, R2] becomes [R1, R2, A, B]. The
     * passed list itself is changed and then returned.
     */
    public List<WorkTimeInfo.OnlineTimes> joinRecycleTimeList(List<WorkTimeInfo.OnlineTimes> onlineTimes, List<WorkTimeInfo.OnlineRecycleTimes> onlineRecycleTimes) {
        for (int i = 0; i < onlineRecycleTimes.size(); i++) {
            // OnlineTimes is an inner class, so a new WorkTimeInfo encloses it. The recurring
            // entry's date, times and recycle fields are copied into it.
            WorkTimeInfo.OnlineTimes lineTimes = (new WorkTimeInfo()).new OnlineTimes(onlineRecycleTimes.get(i).date, onlineRecycleTimes.get(i).times, onlineRecycleTimes.get(i).recycle);
            onlineTimes.add(i, lineTimes);
        }
        return onlineTimes;
    }

    private void initListViewMenu() {
        // Each row gets a single swipe item, the delete button, which is why only menu index 0 is
        // handled below.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem delItem = new SwipeMenuItem(getApplicationContext());
                delItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
                delItem.setWidth(getResources().getDimensionPixelSize(R.dimen.work_time_item_menu_width));
                delItem.setTitle("删除");
                delItem.setTitleSize(StringUtils.px2dip(WorkTimeActivity.this, 30));
                delItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(delItem);
            }
        };
        workTimeListView.setMenuCreator(creator);
        workTimeListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // The server identifies the time to delete by its date and recycle flag.
                        // The row leaves the adapter only after the request succeeds, so a failed
                        // delete keeps it on screen.
                        manager.deleteOnlineTime(onlineTimes.get(position).date, onlineTimes.get(position).recycle, new IRequestListener() {
                            @Override
                            public void onSuccess(String result) {
                                // Reads the entry found at the swiped position when the reply
                                // arrives, then removes it from the adapter.
                                workTimeAdapter.remove(onlineTimes.get(position));
                                ToastUtils.show(WorkTimeActivity.this, "删除成功");
                            }

                            @Override
                            public boolean onError(String error) {
                                return false;
                            }
                        });
                        break;
                }
                return false;
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_left_menu:
                finish();
                break;
            case R.id.save:
                // onActivityResult checks only the result code, not this request code 0.
                startActivityForResult(new Intent(this, AddWorkTimeActivity.class), 0);
                break;
            case R.id.no_data_iv:
                // Only reachable in the error state, because the image is clickable only there.
                initData();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the same way initData does, except that it has no empty or error state. The
        // adapter is rebuilt from whatever the reply holds.
        if (resultCode == RESULT_OK) {
            manager.getOnlineTimes(new IRequestListener() {
                @Override
                public void onSuccess(String result) {
                    if (gson == null) {
                        gson = new Gson();
                    }
                    noDataRl.setVisibility(View.GONE);
                    workTimeListView.setVisibility(View.VISIBLE);
                    workTimeInfo = gson.fromJson(result, WorkTimeInfo.class);
                    onlineTimes = workTimeInfo.data.onlineTimes;
                    onlineRecycleTimes = workTimeInfo.data.onlineRecycleTimes;

                    if (onlineTimes != null) {
                        if (onlineRecycleTimes != null && onlineRecycleTimes.size() > 0) {
                            onlineTimes = joinRecycleTimeList(onlineTimes, onlineRecycleTimes);
                        }
                    } else if (onlineRecycleTimes != null && onlineRecycleTimes.size() > 0) {
                        onlineTimes = new ArrayList<WorkTimeInfo.OnlineTimes>();
                        onlineTimes = joinRecycleTimeList(onlineTimes, onlineRecycleTimes);
                    }

                    workTimeAdapter = new WorkTimeAdapter(WorkTimeActivity.this, onlineTimes);
                    workTimeListView.setAdapter(workTimeAdapter);
                }

                @Override
                public boolean onError(String error) {
                    return false;
                }
            });
        }
    }
}
