/*
 * Shows one promotion entry, an image and a block of text, fetched by config id through the
 * join-activity manager, under a fixed title with a back icon. initData sends the request. Its
 * callback parses the JSON reply with Gson and fills the two views from the first element of the
 * returned list.
 */
package cn.mivevex.doctor.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.manager.JoinActivityManager;
import cn.mivevex.doctor.mode.VolunteerServiceInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class VolunteerDesActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.service_image)
    private ImageView serviceImage;
    @ViewInject(R.id.volunteer_des)
    private TextView volunteerDes;
    /**
     * Config id sent with the request. It is fixed at 1 here, while the list screen passes null
     * instead.
     */
    private int configId = 1;
    private Gson gson;

    @Override
    protected int initLayout() {
        return R.layout.activity_volunteer_des;
    }

    @Override
    protected void initView() {
        title.setText("什么是义诊");
        back.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        final JoinActivityManager manager = new JoinActivityManager(this);

        manager.getPromotionConfigList(configId, new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                // Gson is created on the first reply and reused for any later reply.
                if (gson == null) {
                    gson = new Gson();
                }
                VolunteerServiceInfo volunteerServiceInfo = gson.fromJson(result, VolunteerServiceInfo.class);
                List<VolunteerServiceInfo.PromotionConfigList> promotionConfigList = volunteerServiceInfo.data.promotionConfigList;
                // Only the first entry is used and any further entries are ignored. A null or
                // empty list leaves the image and text as the layout sets them.
                if (promotionConfigList!= null && promotionConfigList.size()!=0){
                    ImageUtil.displayNormalImg(promotionConfigList.get(0).image,serviceImage);
                    volunteerDes.setText(promotionConfigList.get(0).content);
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
            // The back icon is the only view given this listener, so this is the only case
            // handled.
            case R.id.open_left_menu:
                finish();
                break;
        }
    }
}
