/*
 * Left side menu that shows the doctor's avatar and name from saved preferences and opens a screen
 * for each menu row. The rows are radio buttons in one RadioGroup, and onCheckedChanged maps the
 * checked id to an activity, unchecking the row before starting it. The header row opens the user
 * center for a result. The avatar is reloaded when that screen returns cancelled or when
 * setHeadChange is called.
 */
package cn.mivevex.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.DoctorAccountActivity;
import cn.mivevex.doctor.view.FeedBackActivity;
import cn.mivevex.doctor.view.MyCommentActivity;
import cn.mivevex.doctor.view.MyServiceActivity;
import cn.mivevex.doctor.view.SettingActivity;
import cn.mivevex.doctor.view.UserCenterActivity;
import cn.mivevex.doctor.view.WorkTimeActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class LeftMenuFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * These fields are bound from the layout by id through xUtils view injection.
     */
    @ViewInject(R.id.leftmenu_userinfo)
    private LinearLayout userInfo;
    @ViewInject(R.id.leftmenu_username)
    private TextView userName;
    @ViewInject(R.id.leftmenu_avatar)
    private CircleImageView avatarImage;
    @ViewInject(R.id.leftmenu_group)
    private RadioGroup mRadioGroup;
    @ViewInject(R.id.my_bill)
    private RadioButton myBillButton;
    @ViewInject(R.id.my_service)
    private RadioButton myServiceButton;
    @ViewInject(R.id.work_time)
    private RadioButton workTimeButton;
    @ViewInject(R.id.my_comment)
    private RadioButton myCommentButton;
    @ViewInject(R.id.settings)
    private RadioButton settings;
    @ViewInject(R.id.feedback)
    private RadioButton feedback;

    @Override
    public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes from the XML are not applied
        // against a container.
        ViewGroup leftMenuView = (ViewGroup) inflater.inflate(R.layout.fragment_left, null);
        return leftMenuView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The avatar and name are read under the keys doctoravatar and doctorname, with an empty
        // string when unset.
        ImageUtil.displayNormalImgDoctor(SpUtils.getString(getActivity(), "doctoravatar", ""), avatarImage);
        userName.setText(SpUtils.getString(getActivity(), "doctorname", ""));
        // Registered here, so each later row check goes to onCheckedChanged.
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Bound to the header row by the xUtils OnClick annotation; onActivityResult does not check
     * the request code 0.
     */
    @OnClick(R.id.leftmenu_userinfo)
    public void userInfo(View v) {
        startActivityForResult(new Intent(getActivity(), UserCenterActivity.class), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result reloads the avatar, which is what an activity returns by default
        // when closed with back without setting a result; other results keep the old image.
        if (resultCode == Activity.RESULT_CANCELED) {
            ImageUtil.displayNormalImgDoctor(SpUtils.getString(getActivity(), "doctoravatar", ""), avatarImage);
        }
    }

    /**
     * Lets other code reload the avatar after the saved avatar preference changes, without waiting
     * for an activity result.
     */
    public void setHeadChange() {
        ImageUtil.displayNormalImgDoctor(SpUtils.getString(getActivity(), "doctoravatar", ""), avatarImage);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each case unchecks its row before starting the screen, so no row stays selected and
        // tapping the same row later is again a change of check state.
        switch (checkedId) {
        case R.id.my_bill:
            myBillButton.setChecked(false);
            startActivity(new Intent(getActivity(), DoctorAccountActivity.class));
            break;
        case R.id.my_service:
            myServiceButton.setChecked(false);
            startActivity(new Intent(getActivity(), MyServiceActivity.class));
            break;
        case R.id.work_time:
            workTimeButton.setChecked(false);
            startActivity(new Intent(getActivity(), WorkTimeActivity.class));
            break;
        case R.id.my_comment:
            myCommentButton.setChecked(false);
            startActivity(new Intent(getActivity(), MyCommentActivity.class));
            break;
        case R.id.settings:
            settings.setChecked(false);
            startActivity(new Intent(getActivity(), SettingActivity.class));
            break;
        case R.id.feedback:
            feedback.setChecked(false);
            Intent intent = new Intent(getActivity(), FeedBackActivity.class);
            startActivity(intent);
            break;

        default:
            break;
        }
    }

}
