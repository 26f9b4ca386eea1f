/*
 * Lists promotion entries so the user can pick one, and hands the choice back to the screen that
 * started this one. initData requests the list with no id, puts a placeholder row in front of the
 * returned entries and binds them to the list view. Tapping the placeholder ends the screen with a
 * cancel result code. Tapping any other row opens ActivityDetailActivity for a result, and a
 * successful result is copied into this screen's own result before it finishes. currentPosition
 * links the tap to that later result.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.VolunteerServiceAdapter;
import cn.mivevex.doctor.manager.JoinActivityManager;
import cn.mivevex.doctor.mode.VolunteerServiceInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class VolunteerServiceActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.volunteer_service_listview)
    private ListView volunteerListView;
    private JoinActivityManager manager;
    private Gson gson;
    private VolunteerServiceInfo volunteerServiceInfo;
    /**
     * Holds the placeholder at index 0 followed by the server entries, so list-view positions and
     * indices in this list are the same.
     */
    private List<VolunteerServiceInfo.PromotionConfigList> promotionConfigList;
    private VolunteerServiceAdapter adapter;
    /**
     * Row tapped last. onActivityResult reads it back to name the chosen entry.
     */
    private int currentPosition;

    @Override
    protected int initLayout() {
        return R.layout.activity_volunteer_service;
    }

    @Override
    protected void initView() {
        title.setText("活动");
        back.setOnClickListener(this);
        volunteerListView.setOnItemClickListener(this);
    }

    @Override
    protected void initData() {
        if (manager == null){
            manager = new JoinActivityManager(this);
        }
        manager.getPromotionConfigList(null, new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                if (gson == null){
                    gson = new Gson();
                }
                volunteerServiceInfo = gson.fromJson(result,VolunteerServiceInfo.class);
                promotionConfigList = volunteerServiceInfo.data.promotionConfigList;
                // With a null or empty list no adapter is set, so not even the placeholder row
                // appears.
                if (promotionConfigList!=null && promotionConfigList.size() != 0){
                    // PromotionConfigList is an inner class and needs an enclosing
                    // VolunteerServiceInfo, so a throwaway instance is made just to build the row.
                    VolunteerServiceInfo serviceInfo = new VolunteerServiceInfo();
                    VolunteerServiceInfo.PromotionConfigList addData = serviceInfo.new PromotionConfigList();
                    // The image value "noJoinActivity" marks the opt-out row. Inserted at index 0,
                    // it shifts the entries: a reply with 3 entries gives 4 rows, and row 1 is the
                    // first server entry.
                    addData.setImage("noJoinActivity");
                    promotionConfigList.add(0,addData);
                    adapter = new VolunteerServiceAdapter(VolunteerServiceActivity.this,promotionConfigList);
                    volunteerListView.setAdapter(adapter);
                }
            }

            @Override
            public boolean onError(String error) {
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.open_left_menu:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the placeholder inserted in initData, not a server entry.
        if (position == 0){
            setResult(Constants.RESULTCODECANCELACTIVITY);
            finish();
        }else{
            currentPosition = position;
            Intent intent = new Intent(this,ActivityDetailActivity.class);
            // The whole entry object goes to the detail screen as an extra. Request code 0 is not
            // checked in onActivityResult.
            intent.putExtra("promotionConfig",promotionConfigList.get(position));
            startActivityForResult(intent,0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, or a result without data, leaves this screen open.
        if (resultCode == RESULT_OK && data != null){
            Intent intent  = new Intent();
            // Missing extras fall back to -1 for the two ints and 0 for the two times.
            intent.putExtra("id",data.getIntExtra("id",-1));
            intent.putExtra("personCount",data.getIntExtra("personCount",-1));
            intent.putExtra("beginTime",data.getLongExtra("beginTime",0));
            intent.putExtra("endTime",  data.getLongExtra("endTime", 0));
            // The name comes from the row the user tapped, not from the detail screen's reply.
            intent.putExtra("serviceActivityName", promotionConfigList.get(currentPosition).name);
            setResult(RESULT_OK,intent);
            finish();
        }
    }

}
