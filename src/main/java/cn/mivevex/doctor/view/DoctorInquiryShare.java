/*
 * Shows a titled information screen about case sharing. Both the back arrow and the back key
 * finish the screen with result code Constants.SERVICE_SHOW_HELP, which lets the caller tell that
 * the user returned from here.
 */
package cn.mivevex.doctor.view;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

public class DoctorInquiryShare extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.save)
    private TextView save;

    @Override
    protected int initLayout() {
        return R.layout.activity_doctor_inquiry_shared;
    }

    @Override
    protected void initView() {
        title.setText("医生接诊案例分享");
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_left_menu:
                setResult(Constants.SERVICE_SHOW_HELP);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first back press only dismisses a showing progress dialog; the screen closes on
            // the next press.
            if (DialogUtil.isDialogShowing()) {
                DialogUtil.dismissProgessDirectly();
            } else {
                setResult(Constants.SERVICE_SHOW_HELP);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
