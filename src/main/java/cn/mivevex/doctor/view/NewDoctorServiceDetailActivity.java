/*
 * Shows one of the doctor's services, chosen by the serviceId extra. initView fetches its detail,
 * initViewData paints the name, keywords, price or promotion, introduction and comment count, and
 * initCommentData either shows a no-comment image or requests the first comment page.
 * getCommentData loads comment pages, and OnLoadMore appends further pages to the same adapter,
 * with pageNO as the shared page cursor. The 编辑 button opens UpdateServiceActivity with the loaded
 * detail, and onActivityResult then repaints the detail or closes the screen. isUpdateService
 * decides whether leaving by the back arrow or the back key reports RESULT_OK to the caller.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.CommentListViewAdapter;
import cn.mivevex.doctor.manager.CommentManager;
import cn.mivevex.doctor.manager.ServiceManager;
import cn.mivevex.doctor.mode.DoctorServiceCommentInfo;
import cn.mivevex.doctor.mode.DoctorServiceDetailinfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.ExpandableTextView;
import cn.mivevex.doctor.view.widget.ScrollRefreshListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class NewDoctorServiceDetailActivity extends BaseActivity implements View.OnClickListener, ScrollRefreshListView.IOnLoadMoreListener {
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.save)
    private TextView save;
    @ViewInject(R.id.activity_service_detail_servicepicture_iv)
    private ImageView serviceIv; // 图片
    @ViewInject(R.id.service_keyword1)
    private TextView serviceKeyWord1; // 关键词1
    @ViewInject(R.id.service_keyword2)
    private TextView serviceKeyWord2; // 关键词2
    @ViewInject(R.id.service_keyword3)
    private TextView serviceKeyWord3; // 关键词3
    @ViewInject(R.id.activity_service_detail_servicename_tv)
    private TextView serviceNameTv; // 名称
    @ViewInject(R.id.activity_service_detail_priceandday_tv_ago)
    private TextView serviceServicePriceAndTimeAgoTv; // 活动前价格
    @ViewInject(R.id.activity_service_detail_priceandday_tv_now)
    private TextView serviceServicePriceAndTimeNowTv; // 活动后价格
    @ViewInject(R.id.info_content)
    private ExpandableTextView serviceIntroduceTv; // 简介
    @ViewInject(R.id.activity_service_detail_paynumber_tv)
    private TextView servicePayNumberTv; // 付款数
    @ViewInject(R.id.activity_service_detail_commentinfo_tv)
    private TextView commentInfoTv; // 评论信息
    @ViewInject(R.id.activity_service_detail_comment_lv)
    private ScrollRefreshListView commentLv; // 评论内容
    @ViewInject(R.id.activity_service_detail_activity_count)
    private TextView serviceActivityCount; // 活动信息
    @ViewInject(R.id.load_faild_comment)
    private ImageView loadFaild; // 评论没有时显示的页面
    /**
     * Holds the colored comment-count suffix; it is kept between initViewData calls and replaced
     * only when the count text differs.
     */
    private SpannableString sp;

    private int serviceId;
    private String doctorName;
    private DoctorServiceDetailinfo serviceDetailInfo;
    private DoctorServiceCommentInfo serviceComment;
    private Gson gson;
    /**
     * Page cursor shared by getCommentData and OnLoadMore; it starts at the first page and only
     * OnLoadMore moves it.
     */
    private int pageNO = 1;
    /**
     * Number of comments asked for per page.
     */
    private int pageSize = 10;
    private ServiceManager serviceManager;
    private CommentManager commentManager;
    private CommentListViewAdapter commentListViewAdapter;
    /**
     * Set once the editor returns with a result code of 0, and read when leaving to decide whether
     * RESULT_OK is set.
     */
    private boolean isUpdateService = false;

    @Override
    protected int initLayout() {
        return R.layout.new_service_detail;
    }

    @Override
    protected void initView() {
        // The header's save button is reused as 编辑 here; a click opens the editor only once the
        // detail has loaded.
        save.setVisibility(View.VISIBLE);
        commentLv.setOnLoadMoreListener(this);
        loadFaild.setOnClickListener(this);
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        // -1 is the default when the extra is absent; then no request is made and the views keep
        // their layout content.
        serviceId = getIntent().getIntExtra("serviceId", -1);
        doctorName = SpUtils.getString(NewDoctorServiceDetailActivity.this, "doctorname", "");
        // An empty stored name leaves only the 医师服务 suffix as the title.
        title.setText(doctorName + "医师服务");
        save.setText("编辑");
        if (serviceId != -1) {
            if (serviceManager == null) {
                serviceManager = new ServiceManager(this);
            }
            serviceManager.getServiceDetail(serviceId, new IRequestListener() {
                @Override
                public void onSuccess(String result) {
                    if (gson == null) {
                        gson = new Gson();
                    }
                    // The whole response is kept in serviceDetailInfo, which the 编辑 button later
                    // hands to the editor; a null service leaves the screen unpainted and requests
                    // no comments.
                    serviceDetailInfo = gson.fromJson(result, DoctorServiceDetailinfo.class);
                    DoctorServiceDetailinfo.ServiceDetail serviceDetail = serviceDetailInfo.data.service;
                    if (serviceDetail != null) {
                        // 初始化界面信息
                        initViewData(serviceDetail);

                        // 有评论就初始化有
                        initCommentData(serviceDetail.getCommentCount());
                    }
                }

                @Override
                public boolean onError(String error) {
                    // On failure no view is changed.
                    return false;
                }
            });
        }
    }

    /**
     * 初始化界面信息
     *
     * @param serviceDetail
     */
    private void initViewData(DoctorServiceDetailinfo.ServiceDetail serviceDetail) {

        // 名称和图片
        if (serviceDetail.getIcon() != null && !"".equals(serviceDetail.getIcon())) {
            // Only a non-empty icon URL is loaded, with a fixed suffix appended, into serviceIv as
            // a rounded image; otherwise the layout's image stays.
            ImageUtil.displayImageRoundImg(serviceDetail.getIcon() + "@!avatar150x150", serviceIv);
        }

        // Keywords are parsed only when a label is present, so an absent label leaves the keyword
        // views as the layout set them.
        if (!StringUtils.isEmpty(serviceDetail.getLabel())) {
            initKeyWord(serviceDetail.getLabel());
        }
        serviceNameTv.setText(serviceDetail.getName());

        // Three promotion states are handled, and every price line reads price/days, e.g. price
        // 100 over 30 days gives ￥100/30天. Only the ended-promotion and no-promotion paths set the
        // paid count.
        if (serviceDetail.getPromotion() != null) { // 促销是否为空
            if (serviceDetail.getPromotion().inTime == Constants.SERVICE_ACTIVITY_NORMAL) { //活动期间
                serviceServicePriceAndTimeAgoTv.setVisibility(View.VISIBLE);
                serviceActivityCount.setVisibility(View.VISIBLE);
                // During a promotion the current line shows the promotion's finalPrice and the
                // older line shows the regular price struck through, e.g. final 80 and price 100
                // over 30 days give ￥80/30天 above a crossed-out ￥100/30天.
                serviceServicePriceAndTimeNowTv.setText("￥" + serviceDetail.getPromotion().finalPrice + "/" + serviceDetail.getServiceTime() + "天");
                String price = "￥" + serviceDetail.getPrice() + "/" + serviceDetail.getServiceTime() + "天";

                SpannableString sp = new SpannableString(price);
                // The strikethrough covers the whole price string, from index 0 to its length.
                sp.setSpan(new StrikethroughSpan(), 0, price.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                serviceServicePriceAndTimeAgoTv.setText(sp);

                serviceActivityCount.setBackgroundResource(R.color.service_activity_count);
                // The banner shows the promotion's leftNumber as the remaining chances, e.g. 5
                // gives 剩余5个机会.
                serviceActivityCount.setText("剩余" + serviceDetail.getPromotion().leftNumber + "个机会");


            } else if (serviceDetail.getPromotion().inTime == Constants.SERVICE_ACTIVITY_NO_START) { // 活动未开始
                // Before the promotion starts, only the regular price is shown and the banner says
                // the promotion has not begun.
                serviceServicePriceAndTimeAgoTv.setVisibility(View.GONE);
                serviceActivityCount.setVisibility(View.VISIBLE);
                serviceActivityCount.setBackgroundResource(R.color.service_activity_no_start);
                serviceServicePriceAndTimeNowTv.setText("￥" + serviceDetail.getPrice() + "/" + serviceDetail.getServiceTime() + "天");
                serviceActivityCount.setText("活动未开始");


            } else if (serviceDetail.getPromotion().inTime == Constants.SERVICE_ACTIVITY_OVERDUE) { // 活动结束
                // After the promotion ends, the views look the same as in the no-promotion case
                // below.
                serviceServicePriceAndTimeAgoTv.setVisibility(View.GONE);
                serviceActivityCount.setVisibility(View.GONE);
                serviceServicePriceAndTimeNowTv.setText("￥" + serviceDetail.getPrice() + "/" + serviceDetail.getServiceTime() + "天");

                servicePayNumberTv.setText(serviceDetail.getSoldCount() + "人付款");
            }

        } else {
            serviceServicePriceAndTimeAgoTv.setVisibility(View.GONE);
            serviceActivityCount.setVisibility(View.GONE);
            serviceServicePriceAndTimeNowTv.setText("￥" + serviceDetail.getPrice() + "/" + serviceDetail.getServiceTime() + "天");

            servicePayNumberTv.setText(serviceDetail.getSoldCount() + "人付款");
        }
        // 简介
        if (StringUtils.isEmpty(serviceDetail.getIntroduction().trim())) {
            // The introduction is trimmed first, so text made only of whitespace also shows the
            // placeholder.
            serviceIntroduceTv.setText("暂时未添加服务说明");
        } else {
            serviceIntroduceTv.setText(serviceDetail.getIntroduction().trim());
        }

        // setText resets the header before the count is appended, so repeated calls, such as the
        // one after an edit, do not stack counts; e.g. 5 comments give 服务评价(5).
        commentInfoTv.setText("服务评价");
        String str = "(" + serviceDetail.getCommentCount() + ")";
        // A count that changed since the last call needs a new text, not the old one.
        if (sp == null || !str.equals(sp.toString())) {
            sp = new SpannableString(str);
        }

        // The fixed color covers every character of the count text, parentheses included.
        sp.setSpan(new ForegroundColorSpan(0xfffe7f46), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        commentInfoTv.append(sp);
    }

    /**
     * 解析关键字
     *
     * @param label
     */
    private void initKeyWord(String label) {
        // Full-width commas become ASCII commas, so "a，b,c" splits into three keywords. Only the
        // first three are shown; the second and third are hidden until an entry fills them.
        String[] labelsStrings = label.replaceAll("，", ",").split(",");
        // Hiding the second and third views first clears keywords left from an earlier label, e.g.
        // after an edit cuts three keywords down to one.
        serviceKeyWord2.setVisibility(View.GONE);
        serviceKeyWord3.setVisibility(View.GONE);
        for (int i = 0; i < labelsStrings.length; i++) {
            switch (i) {
                case 0:
                    serviceKeyWord1.setVisibility(View.VISIBLE);
                    serviceKeyWord1.setText(labelsStrings[i]);
                    break;
                case 1:
                    serviceKeyWord2.setVisibility(View.VISIBLE);
                    serviceKeyWord2.setText(labelsStrings[i]);
                    break;
                case 2:
                    serviceKeyWord3.setVisibility(View.VISIBLE);
                    serviceKeyWord3.setText(labelsStrings[i]);
                    break;
            }
        }
    }

    /**
     * 初始化评价信息
     *
     * @param commentCount
     */
    private void initCommentData(int commentCount) {
        // A count of zero skips the request: the placeholder shows the no-comment image and is
        // made unclickable, so tapping it does not retry.
        if (commentCount == 0) { // 没有评价

            commentLv.setVisibility(View.GONE);
            loadFaild.setVisibility(View.VISIBLE);
            loadFaild.setBackgroundResource(R.drawable.no_data_comment); // 无数据回显
            loadFaild.setClickable(false);

        } else { // 有评价
            // 请求数据
            getCommentData();
        }

    }

    /**
     * 请求评价数据
     */
    private void getCommentData() {

        // The manager is created lazily and reused by OnLoadMore.
        if (commentManager == null) {
            commentManager = new CommentManager(this);
        }

        // Asks for page pageNO, which is the first page on the initial load but the current cursor
        // on a retry from the error image.
        commentManager.getServiceCommentRefresh(pageNO, pageSize, serviceId, new IRequestListener() {

            @Override
            public boolean onError(String error) {
                // On failure the list is swapped for the error image, which becomes clickable; its
                // click in onClick calls this method again.
                commentLv.setVisibility(View.GONE);
                loadFaild.setVisibility(View.VISIBLE);
                loadFaild.setBackgroundResource(R.drawable.load_error);
                loadFaild.setClickable(true);
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (gson == null) {
                    gson = new Gson();
                }
                loadFaild.setVisibility(View.GONE);
                commentLv.setVisibility(View.VISIBLE);
                serviceComment = gson.fromJson(result, DoctorServiceCommentInfo.class);

                if (serviceComment.data.comments != null && serviceComment.data.comments.size() != 0) {
                    // The adapter is built from the first non-empty page only. Later calls
                    // reattach the same adapter, and further pages reach it through addData in
                    // OnLoadMore.
                    if (commentListViewAdapter == null) {
                        commentListViewAdapter = new CommentListViewAdapter(NewDoctorServiceDetailActivity.this, serviceComment.data.comments);
                    }

                    commentLv.setAdapter(commentListViewAdapter);

                    // The flag is true when the page just loaded is the last one, e.g. pageNO 1
                    // with totalPage 1.
                    commentLv.onLoadMoreComplete(pageNO == serviceComment.page.totalPage ? true : false);
                } else {
                    // An empty or missing list shows the same unclickable no-comment image as a
                    // zero count.
                    commentLv.setVisibility(View.GONE);
                    loadFaild.setVisibility(View.VISIBLE);
                    loadFaild.setBackgroundResource(R.drawable.no_data_comment);
                    loadFaild.setClickable(false);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_left_menu:
                // RESULT_OK is set only after the editor came back, so the caller reloads only then.
                if (isUpdateService) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.save:
                // 详情未加载完成时不能编辑
                if (serviceDetailInfo != null && serviceDetailInfo.data.service != null) {
                    // The loaded detail and the id travel as extras; any result the editor returns
                    // reaches onActivityResult, whatever the request code.
                    Intent intent = new Intent(NewDoctorServiceDetailActivity.this, UpdateServiceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("doctorservicedetailinfo", serviceDetailInfo);
                    bundle.putInt("id", serviceId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }

                break;
            case R.id.load_faild_comment:
                // Reached only while the error image is clickable, that is after a failed comment
                // request.
                getCommentData();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 (a save, or a back that may follow 上架/下架) marks the service as
        // edited and reloads only the detail, not the comments. A result code of 1003 closes this
        // screen at once with RESULT_OK.
        if (resultCode == 0) {
            isUpdateService = true;
            serviceManager.getServiceDetailRefresh(serviceId, new IRequestListener() {
                @Override
                public boolean onError(String error) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    if (gson == null) {
                        gson = new Gson();
                    }

                    // Replacing serviceDetailInfo means a later 编辑 tap hands the editor the
                    // refreshed detail, not the first one.
                    serviceDetailInfo = gson.fromJson(result, DoctorServiceDetailinfo.class);
                    DoctorServiceDetailinfo.ServiceDetail serviceDetail = serviceDetailInfo.data.service;
                    if (serviceDetail != null) {
                        // 初始化界面信息
                        initViewData(serviceDetail);

                    }
                }
            });

        } else {
            if (resultCode == Constants.RESULTCODEDELETESERVICE) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void OnLoadMore() {

        // The cursor is advanced before the call, so from page 1 this asks for page 2.
        commentManager.getServiceCommentRefresh(++pageNO, pageSize, serviceId, new IRequestListener() {

            @Override
            public boolean onError(String error) {
                // The failed page is asked for again on the next load.
                pageNO--;
                commentLv.onLoadMoreComplete(false);
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // Each new page is parsed on its own and appended, so earlier rows stay in place.
                DoctorServiceCommentInfo loadMoreinfo = gson.fromJson(result, DoctorServiceCommentInfo.class);

                List<DoctorServiceCommentInfo.Comments> comments = loadMoreinfo.data.comments;
                if (comments != null && comments.size() != 0) {
                    commentListViewAdapter.addData(comments);
                    // Uses the same last-page flag as the first load: with totalPage 3, loading
                    // page 3 passes true.
                    commentLv.onLoadMoreComplete(pageNO == loadMoreinfo.page.totalPage ? true : false);
                } else {
                    // An empty page also ends loading by passing true.
                    commentLv.onLoadMoreComplete(true);
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // A progress dialog that is showing is closed first and the activity stays open; a
            // second back press then leaves.
            if (DialogUtil.isDialogShowing()) {
                DialogUtil.dismissProgessDirectly();
            } else {
                // Leaving by the back key reports the same result as the back arrow in onClick.
                if (isUpdateService) {
                    setResult(RESULT_OK);
                }
                finish();
            }
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
