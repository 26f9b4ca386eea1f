/*
 * Sets a fixed title and makes the back icon close the screen. Any other content comes from its
 * layout.
 */
package cn.mivevex.doctor.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

public class WithDrawActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.open_left_menu)
    private ImageView back;

    @Override
    protected int initLayout() {
        return R.layout.activity_withdraw;
    }

    @Override
    protected void initView() {
        title.setText("提现");
        back.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Every click closes the screen. The back icon is the only view this listener is set on,
        // so only it lands here.
        finish();
    }
}
