/*
 * Home screen for the signed-in doctor: it shows the name, avatar and comment count from the
 * application's doctor record, offers shortcut tiles to other screens, and rotates a carousel of
 * free inquiry cases fetched from the server. The first fetch, started in onViewCreated, builds
 * one page per case (or a single no-data page) and starts a timer. The handler then turns the
 * carousel every delayTime ms while more than one page exists. onStop clears pending timer
 * messages, and onStart refetches and rebuilds the pages, but only after the first fetch has
 * answered and while no timer message is queued. currentPager, freeInquiryCasesPager and the
 * adapter are shared by both fetch callbacks and the handler.
 */
package cn.mivevex.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.HomeFragmentFreeInquiryAdapter;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.JoinActivityManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.mode.FreeInquiryCasesInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.societywidget.share.SharePopUpWindow;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.DoctorAccountActivity;
import cn.mivevex.doctor.view.DoctorInquiryShare;
import cn.mivevex.doctor.view.DoctorServiceActivity;
import cn.mivevex.doctor.view.MyCommentActivity;
import cn.mivevex.doctor.view.WorkTimeActivity;
import cn.mivevex.doctor.view.base.HomeBasePager;
import cn.mivevex.doctor.view.homeimpl.FreeInquiryCasesNoDataPager;
import cn.mivevex.doctor.view.homeimpl.FreeInquiryCasesPager;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.NoScrollViewPager;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于展示初始页面数据
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout homeFragment;

    /**
     * Carousel of free inquiry cases. Its adapter is created on the first fetch and only notified
     * of changes on later refreshes.
     */
    @ViewInject(R.id.home_fragment_admissions_vp)
    private NoScrollViewPager viewPager;
    /**
     * Pages shown in the carousel: one per fetched case, or a single no-data page. The adapter
     * holds this same list object, so onStart clears and refills it in place before calling
     * notifyDataSetChanged.
     */
    private List<HomeBasePager> freeInquiryCasesPager;


    private FreeInquiryCasesInfo freeInquiryCasesInfo;
    /**
     * pageNO and pageSize are passed unchanged to both queries, so only page 1 with at most 20
     * cases is ever requested.
     */
    private int pageNO = 1;
    private int pageSize = 20;
    /**
     * Created lazily on the first successful response and reused by both callbacks.
     */
    private Gson gson;
    private HomeFragmentFreeInquiryAdapter homeFragmentFreeInquiryAdapter;
    private List<FreeInquiryCasesInfo.Cases> cases;
    /**
     * Created in initFreeInquiryCases. onStart queries through it only once isLoad is true, and
     * isLoad is set only by that method's callbacks, so the manager exists by then.
     */
    private JoinActivityManager manager;

    @ViewInject(R.id.doctor_name)
    private TextView doctorName;
    @ViewInject(R.id.doctor_avatar)
    private CircleImageView doctorAvatar;
    @ViewInject(R.id.doctor_service_help)
    private ImageView doctorServiceHelp;
    @ViewInject(R.id.doctor_service)
    private TextView doctorService;
    @ViewInject(R.id.doctor_work_time)
    private TextView doctorWorkTime;
    @ViewInject(R.id.doctor_volunteer)
    private TextView doctorVolunteer;
    @ViewInject(R.id.doctor_account)
    private TextView doctorAccount;
    @ViewInject(R.id.doctor_comment)
    private LinearLayout doctorComment;
    @ViewInject(R.id.doctor_commentCount)
    private TextView doctorCommentCount;
    @ViewInject(R.id.doctor_share)
    private LinearLayout doctorShare;

    /**
     * Index of the visible carousel page. The handler advances it and wraps it to 0, and each
     * refresh resets it to 0.
     */
    private int currentPager = 0;
    /**
     * Milliseconds between automatic page turns, and also the delay before the first turn after a
     * fetch.
     */
    private long delayTime = 5000;
    /**
     * Set when the first query answers, whether it succeeds or fails. It gates the refresh in
     * onStart so that the refresh never runs before the initial fetch has completed.
     */
    private boolean isLoad = false;

    @Override
    public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        homeFragment = (RelativeLayout) View.inflate(getActivity(), R.layout.fragment_home_main, null);
        return homeFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The name is set only when it is not empty; otherwise the layout's own text stays.
        if (!StringUtils.isEmpty(IDRApplication.getInstance().getDoctor().data.doctor.getName())) {
            doctorName.setText(IDRApplication.getInstance().getDoctor().data.doctor.getName());
        }
        // The help marker stays visible until the "serviceHelp" flag is stored as true, which
        // onClick does when the marker is tapped.
        if (!SpUtils.getBoolean(getActivity(), "serviceHelp", false)) {
            doctorServiceHelp.setVisibility(View.VISIBLE);
        }
        doctorCommentCount.setText(IDRApplication.getInstance().getDoctor().data.doctor.getCommentCount() + "");
        ImageUtil.displayNormalImgDoctor(IDRApplication.getInstance().
                getDoctor().data.doctor.getAvatar() + "@!avatar150x150", doctorAvatar);
        // Starts the initial fetch asynchronously. The click listeners below are registered
        // without waiting for it.
        initFreeInquiryCases();

        doctorService.setOnClickListener(this);
        doctorWorkTime.setOnClickListener(this);
        doctorVolunteer.setOnClickListener(this);
        doctorAccount.setOnClickListener(this);
        doctorComment.setOnClickListener(this);
        doctorServiceHelp.setOnClickListener(this);
        doctorShare.setOnClickListener(this);

    }

    private void initFreeInquiryCases() {
        if (manager == null) {
            manager = new JoinActivityManager(getActivity());
        }
        manager.queryFreeInquiryCases(pageNO, pageSize, new IRequestListener() {
            @Override
            public void onSuccess(String json) {
                // Marked loaded before parsing, so a later onStart may refresh.
                isLoad = true;

                if (gson == null) {
                    gson = new Gson();
                }
                freeInquiryCasesInfo = gson.fromJson(json, FreeInquiryCasesInfo.class);

                cases = freeInquiryCasesInfo.data.cases;

                // Pages are built only while the list is still null. If this runs again while the
                // list already exists, the existing pages are kept and the new cases are not used
                // to rebuild them.
                if (cases == null || cases.size() == 0) {
                    if (freeInquiryCasesPager == null) {
                        freeInquiryCasesPager = new ArrayList<>();
                        freeInquiryCasesPager.add(new FreeInquiryCasesNoDataPager(getActivity()));
                    }
                } else {
                    if (freeInquiryCasesPager == null) {
                        freeInquiryCasesPager = new ArrayList<>();
                        for (int i = 0; i < cases.size(); i++) {
                            freeInquiryCasesPager.add(new FreeInquiryCasesPager(getActivity(), cases.get(i)));
                        }
                    }
                }

                // A new adapter is set every time this callback runs. The pager then jumps to
                // whatever index currentPager holds, and only that page loads its data; the other
                // pages call initData when the handler turns to them.
                homeFragmentFreeInquiryAdapter = new HomeFragmentFreeInquiryAdapter(freeInquiryCasesPager);
                viewPager.setAdapter(homeFragmentFreeInquiryAdapter);
                viewPager.setCurrentItem(currentPager);
                freeInquiryCasesPager.get(currentPager).initData();

                // Keeps a single timer chain. Without this check a second chain of delayed turns
                // would run alongside the first and double the rotation speed.
                if (!handler.hasMessages(0)) {
                    handler.sendEmptyMessageDelayed(0, delayTime);
                }
            }

            @Override
            public boolean onError(String msg) {
                // An error also counts as loaded, so onStart can retry the fetch later.
                isLoad = true;
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            // Removing every pending message stops the rotation while the fragment is stopped.
            // onStart relies on the resulting empty queue to decide whether to refresh.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (handler != null) {
            // On the first onStart isLoad is still false, so only initFreeInquiryCases fetches.
            // After each onStop the queue is empty, so every later return to the foreground
            // refetches.
            if (!handler.hasMessages(0) && isLoad) {
                manager.queryFreeInquiryCasesRefresh(pageNO, pageSize, new IRequestListener() {
                    @Override
                    public void onSuccess(String json) {

                        if (gson == null) {
                            gson = new Gson();
                        }
                        freeInquiryCasesInfo = gson.fromJson(json, FreeInquiryCasesInfo.class);

                        cases = freeInquiryCasesInfo.data.cases;
                        // The list is cleared and refilled in place so that an existing adapter
                        // sees the change. For example, with 3 old pages and 0 new cases, the list
                        // becomes a single no-data page.
                        if (cases == null || cases.size() == 0) {
                            if (freeInquiryCasesPager != null) {
                                freeInquiryCasesPager.clear();
                            } else {
                                freeInquiryCasesPager = new ArrayList<>();
                            }
                            freeInquiryCasesPager.add(new FreeInquiryCasesNoDataPager(getActivity()));
                        } else {
                            if (freeInquiryCasesPager != null) {
                                freeInquiryCasesPager.clear();
                            } else {
                                freeInquiryCasesPager = new ArrayList<>();
                            }
                            for (int i = 0; i < cases.size(); i++) {
                                freeInquiryCasesPager.add(new FreeInquiryCasesPager(getActivity(), cases.get(i)));
                            }
                        }
                        // Reset because the new list may be shorter than the old index. For
                        // example, index 4 with only 2 new cases would be out of range.
                        currentPager = 0;
                        // The adapter is still null here if the initial fetch failed, so it is
                        // created on this path instead.
                        if (homeFragmentFreeInquiryAdapter != null) {
                            homeFragmentFreeInquiryAdapter.notifyDataSetChanged();
                        } else {
                            homeFragmentFreeInquiryAdapter = new HomeFragmentFreeInquiryAdapter(freeInquiryCasesPager);
                            viewPager.setAdapter(homeFragmentFreeInquiryAdapter);
                        }

                        viewPager.setCurrentItem(currentPager);
                        freeInquiryCasesPager.get(currentPager).initData();

                        if (!handler.hasMessages(0)) {
                            handler.sendEmptyMessageDelayed(0, delayTime);
                        }
                    }

                    @Override
                    public boolean onError(String msg) {
                        // On error the rotation resumes over the old pages.
                        if (!handler.hasMessages(0)) {
                            handler.sendEmptyMessageDelayed(0, delayTime);
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Each message turns the carousel by one page and schedules the next message, forming a
     * self-repeating chain until onStop removes the messages. Example: with 3 pages and
     * currentPager at 2, the index becomes 3, which is >= 3, so it wraps to 0.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With zero or one page nothing turns and no message is scheduled, so the chain ends.
            // A later fetch restarts it.
            if (freeInquiryCasesPager != null && freeInquiryCasesPager.size() > 1) {
                currentPager++;
                if (currentPager >= freeInquiryCasesPager.size()) {
                    currentPager = 0;
                }
                viewPager.setCurrentItem(currentPager);
                freeInquiryCasesPager.get(currentPager).initData();

                handler.sendEmptyMessageDelayed(0, delayTime);
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doctor_service:// 我的问诊服务
                startActivity(new Intent(getActivity(), DoctorServiceActivity.class));
                break;
            case R.id.doctor_work_time:// 我的工作时间
                startActivity(new Intent(getActivity(), WorkTimeActivity.class));
                break;
            case R.id.doctor_account:// 我的账户
                startActivity(new Intent(getActivity(), DoctorAccountActivity.class));
                break;
            // The volunteer tile opens the same service screen as the service tile, with the
            // "isHomeJoin" extra set to true.
            case R.id.doctor_volunteer:// 申请名老中医志愿者
                Intent intent = new Intent(getActivity(), DoctorServiceActivity.class);
                intent.putExtra("isHomeJoin", true);
                startActivity(intent);
                break;

            case R.id.doctor_comment:// 我的评价
                startActivity(new Intent(getActivity(), MyCommentActivity.class));
                break;

            case R.id.doctor_service_help:// 服务帮助
                // The help screen is started for a result under Constants.SERVICE_SHOW_HELP, and
                // the flag is stored so the marker stays hidden the next time the view is created.
                // Hiding it right away is left to updateHelpView.
                startActivityForResult(new Intent(getActivity(), DoctorInquiryShare.class), Constants.SERVICE_SHOW_HELP);
                SpUtils.putBoolean(getActivity(),"serviceHelp",true);
                break;
            case R.id.doctor_share:// 分享
                // The share data comes from the doctor record. The title is the name plus a fixed
                // suffix, and the content names the expertise area when present, otherwise a fixed
                // slogan. The popup is shown at the bottom of the activity window's decor view.
                DoctorInfo.Doctor mDoctor = IDRApplication.getInstance().getDoctor().data.doctor;
                String imgUrl = mDoctor.getAvatar();
                int doctorId = mDoctor.getId();
                String shareUrl = "http://doctor-share.example:80/share/doctorInfo?doctorId=" + doctorId;
                String title = mDoctor.getName() + "中医馆";
                String shareContent = StringUtils.isEmpty(mDoctor.getExpertiseArea()) ?
                        "国内最专业中医问诊平台" : "擅长" + mDoctor.getExpertiseArea();
                SharePopUpWindow pw = new SharePopUpWindow(getActivity(), title, shareContent, imgUrl, shareUrl);
                pw.setAnimationStyle(R.style.sharepopwindow_anim_style);
                pw.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Only hides the marker; the stored flag is set separately in onClick. Nothing in this class
     * calls this method.
     */
    public void updateHelpView() {
        doctorServiceHelp.setVisibility(View.GONE);
    }
}
