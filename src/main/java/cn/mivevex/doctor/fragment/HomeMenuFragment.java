/*
 * Home screen with two tabs, messages and patients, switched either by two buttons or by swiping
 * the pager. onViewCreated builds both pages but loads only the message page; the patient page
 * loads its data the first time it is selected, guarded by first. Button clicks and onPageSelected
 * keep the selected button and currentBut in step with the pager position. A chat receiver
 * registered in onCreate and unregistered in onDestroy refreshes the message page on every chat
 * broadcast, and also refreshes the patient page when the message type is "service".
 */
package cn.mivevex.doctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.HomeViewPagerAdapter;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.base.HomeBasePager;
import cn.mivevex.doctor.view.homeimpl.MsgPager;
import cn.mivevex.doctor.view.homeimpl.PatientPager;
import cn.mivevex.doctor.view.widget.HorizontalViewPager;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：消息与患者两个页面
 */
public class HomeMenuFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    @ViewInject(R.id.msg_button)
    private Button msgButton;
    @ViewInject(R.id.patient_button)
    private Button patient;
    /**
     * The tab button currently selected. onClick compares against it so that tapping the active
     * tab does nothing.
     */
    private Button currentBut;

    private LinearLayout homeView;
    @ViewInject(R.id.home_vp)
    private HorizontalViewPager mViewPager;
    /**
     * Index 0 is the message page and index 1 the patient page; onClick and onPageSelected depend
     * on this order.
     */
    private List<HomeBasePager> listPager;

    private MsgPager msgPager;
    private PatientPager patientPager;
    /**
     * True until the patient page has loaded its data once. Later selections skip initData and
     * rely on refreshPatientPageData instead.
     */
    private boolean first = true;

    @Override
    public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        homeView = (LinearLayout) inflater.inflate(R.layout.fragment_home, null);
        return homeView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial selection matches pager item 0, set below.
        msgButton.setSelected(true);
        currentBut = msgButton;
        listPager = new ArrayList<>();
        msgPager = new MsgPager(getActivity());

        patientPager = new PatientPager(getActivity());

        listPager.add(msgPager);
        listPager.add(patientPager);
        mViewPager.setAdapter(new HomeViewPagerAdapter(listPager));
        mViewPager.setCurrentItem(0);
        // Only the message page loads up front.
        listPager.get(0).initData();

        msgButton.setOnClickListener(this);
        patient.setOnClickListener(this);
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收聊天广播
        receiver = new ChatBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.mivevex.customer.ACTION_CHAT");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same receiver on the same activity it was registered on in onCreate.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msg_button:
                if (currentBut != msgButton) {
                    // Changing the pager item also fires onPageSelected, which sets the same
                    // button state again, so both routes leave the buttons consistent.
                    mViewPager.setCurrentItem(0);
                    msgButton.setSelected(true);
                    patient.setSelected(false);
                    currentBut = msgButton;
                }
                break;
            case R.id.patient_button:
                if (currentBut != patient) {
                    mViewPager.setCurrentItem(1);
                    patient.setSelected(true);
                    msgButton.setSelected(false);
                    currentBut = patient;
                    // Both this path and onPageSelected test first, so the patient page loads its
                    // data only once, whichever route reaches it first.
                    if (first) {
                        listPager.get(1).initData();
                    }
                    first = false;
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only positions 0 and 1 exist, since the list holds two pages.
        if (position == 0) {
            msgButton.setSelected(true);
            patient.setSelected(false);
            currentBut = msgButton;
        } else if (position == 1) {
            patient.setSelected(true);
            msgButton.setSelected(false);
            currentBut = patient;
            if (first) {
                listPager.get(1).initData();
            }
            first = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 刷新 消息页面数据
     */
    public void refreshMsgPageData() {
        // msgPager is null until onViewCreated, so a broadcast arriving earlier does nothing.
        if (msgPager != null)
            msgPager.refreshPageData();
    }

    /**
     * 刷新 患者页面数据
     */
    public void refreshPatientPageData() {
        if (patientPager != null)
            patientPager.refreshPageData();
    }

    private ChatBroadcastReceiver receiver;

    class ChatBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checking the action before refreshing keeps any other action ignored.
            if (intent.getAction().equals("cn.mivevex.customer.ACTION_CHAT")) {
                refreshMsgPageData();
                String messageType = intent.getStringExtra("type");
                // The isEmpty check skips a missing "type" extra before equals is called. Only
                // "service" messages also refresh the patient list.
                if (!StringUtils.isEmpty(messageType) && messageType.equals("service")) {
                    refreshPatientPageData();
                }
            }
        }
    }
}
