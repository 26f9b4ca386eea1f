/*
 * Screen listing the doctor's services in a grid through MyServiceAdapter. initData asks
 * ServiceManager for the list, parses the JSON with Gson and attaches a new adapter that holds the
 * same list object as the services field. Tapping the add cell opens AddServiceActivity, and
 * tapping a service opens its detail screen with its id. When either screen returns a cancelled
 * result, the list is fetched again and pushed into the adapter with refresh.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.MyServiceAdapter;
import cn.mivevex.doctor.manager.ServiceManager;
import cn.mivevex.doctor.mode.MyServiceInfo;
import cn.mivevex.doctor.mode.MyServiceInfo.Services;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class MyServiceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    @ViewInject(R.id.service_gv)
    private GridView serviceGridView;
    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    private MyServiceInfo serviceInfo;
    private Gson gson;
    private ServiceManager serviceManager;
    private MyServiceAdapter myServiceAdapter;
    /**
     * This is the same list object the adapter holds, so the in-place clear and addAll in refresh
     * keep this field in step with what the grid shows.
     */
    private List<Services> services;

    @Override
    protected int initLayout() {
        return R.layout.activity_my_service;
    }

    @Override
    protected void initView() {
        title.setText("我的服务");
        back.setOnClickListener(this);
        serviceGridView.setOnItemClickListener(this);
    }

    @Override
    protected void initData() {
        serviceManager = new ServiceManager(this);
        serviceManager.getServiceList(new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                gson = new Gson();
                serviceInfo = gson.fromJson(result, MyServiceInfo.class);
                services = serviceInfo.data.services;
                // Response code 1007 replaces the parsed list with an empty one, so the grid shows
                // only the add cell.
                if (serviceInfo.code == 1007) {
                    services = new ArrayList<Services>();
                }

                myServiceAdapter = new MyServiceAdapter(MyServiceActivity.this, services);
                serviceGridView.setAdapter(myServiceAdapter);

            }

            @Override
            public boolean onError(String error) {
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
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The index one past the last service is the adapter's add cell; for example, with 2
        // services a tap at position 2 opens AddServiceActivity.
        if (position == services.size()) {
            startActivityForResult(new Intent(this, AddServiceActivity.class), 0);
        } else {
            Intent intent = new Intent(this, NewDoctorServiceDetailActivity.class);
            intent.putExtra("serviceId", services.get(position).id);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both child screens use request code 0, so any result code of 0, which equals
        // Activity.RESULT_CANCELED, reloads the list, for example after a back press.
        if (resultCode == 0) {
            serviceManager.getServiceListRefresh(new IRequestListener() {
                @Override
                public void onSuccess(String result) {
                    gson = new Gson();
                    serviceInfo = gson.fromJson(result, MyServiceInfo.class);
                    myServiceAdapter.refresh(serviceInfo.data.services);
                }

                @Override
                public boolean onError(String error) {
                    return false;
                }
            });
        }
    }

}
