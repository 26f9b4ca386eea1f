/*
 * Shows the doctor's patients as a paged, searchable list and opens a consultation screen for the
 * one tapped. The class listens to its own widgets: pull-to-refresh, load-more, row taps, the
 * keyboard search key, edits to the search box and taps on the no-data image. Each of these asks
 * ChatManager for a page of customers, passing a page number, the page size and the current
 * keyword. Each reply is parsed into PatientInfo with one shared Gson. The shared fields are
 * pageNO, keyword and patientAdapter. initView must run before initData, because every callback
 * writes to the views it looks up.
 */
package cn.mivevex.doctor.view.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.PatientAdapter;
import cn.mivevex.doctor.manager.ChatManager;
import cn.mivevex.doctor.mode.PatientInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.KeyBoardUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.base.HomeBasePager;
import cn.mivevex.doctor.view.widget.RefreshListView;
import cn.mivevex.doctor.view.widget.SideBar;

import com.google.gson.Gson;

import java.util.List;

/**
 * 患者
 */
public class PatientPager extends HomeBasePager implements RefreshListView.IOnRefreshListener, RefreshListView.IOnLoadMoreListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

    private LinearLayout rootView;
    private RefreshListView patientListView;
    private EditText searcher;
    private PatientAdapter patientAdapter;
    /**
     * Created on the first reply that arrives and then reused by every callback.
     */
    private Gson gson;
    /**
     * Keeps only the reply to initData; the other requests parse their replies into local
     * variables.
     */
    private PatientInfo patientInfo;
    /**
     * Last page requested, starting at 1. Refresh and search set it back to 1; load-more raises it
     * before each request and lowers it again when that request fails.
     */
    private int pageNO = 1;
    /**
     * Sent with every request, so each page holds up to 15 customers.
     */
    private int pageSize = 15;
    private ScrollView noDataRl;
    private ImageView noDataIv;
    private ChatManager chatManager;
    /**
     * The current search term, or "" for the full list. A search sets it and emptying the box
     * clears it. Refresh and load-more both send it, so they stay inside the search results.
     */
    String keyword = "";

    public PatientPager(Context context) {
        super(context);
        // mContext comes from the base class, which super(context) has already set up.
        chatManager = new ChatManager(mContext);
    }

    @Override
    public View initView() {
        rootView = (LinearLayout) View.inflate(mContext, R.layout.msg_pager, null);
        patientListView = (RefreshListView) rootView.findViewById(R.id.listview_Contact);
        searcher = (EditText) rootView.findViewById(R.id.searcher);
        noDataRl = (ScrollView) rootView.findViewById(R.id.no_data_rl);
        noDataIv = (ImageView) rootView.findViewById(R.id.no_data_iv);

        // The shared layout's side bar is not used on this page.
        SideBar sideBar = (SideBar) rootView.findViewById(R.id.sideBar);
        sideBar.setVisibility(View.GONE);

        patientListView.setOnRefreshListener(this);
        patientListView.setOnLoadMoreListener(this);
        patientListView.setOnItemClickListener(this);
        searcher.setOnEditorActionListener(this);
        searcher.addTextChangedListener(this);
        // The no-data image also works as a retry button, but only after an error sets it
        // clickable.
        noDataIv.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void initData() {
        // This is the first load, and it requests page pageNO. On success it builds a new adapter
        // rather than refreshing the existing one.
        chatManager.getCustomerList(pageNO, pageSize, keyword, new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                if (gson == null) {
                    gson = new Gson();
                }
                noDataRl.setVisibility(View.GONE);
                patientListView.setVisibility(View.VISIBLE);
                patientInfo = gson.fromJson(result, PatientInfo.class);
                List<PatientInfo.Customers> customers = patientInfo.data.customers;
                // A null or empty list shows the empty picture, which cannot be clicked, so only a
                // failed load can be retried by tapping the image.
                if (customers == null || customers.size() == 0) {
                    noDataRl.setVisibility(View.VISIBLE);
                    noDataIv.setBackgroundResource(R.drawable.no_data_msg_page);
                    noDataIv.setClickable(false);
                    patientListView.setVisibility(View.GONE);
                } else {
                    // A new adapter drops any rows an earlier adapter held.
                    patientAdapter = new PatientAdapter(mContext, customers, false);
                    patientListView.setAdapter(patientAdapter);
                }
            }

            @Override
            public boolean onError(String error) {
                noDataRl.setVisibility(View.VISIBLE);
                noDataIv.setBackgroundResource(R.drawable.load_error);
                noDataIv.setClickable(true);
                patientListView.setVisibility(View.GONE);
                return false;
            }
        });
    }

    @Override
    public void OnLoadMore() {
        // pageNO is raised before it is sent: after the first page pageNO is 1, so this request
        // asks for page 2.
        chatManager.getCustomerListRefresh(++pageNO, pageSize, keyword, new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                if (gson == null) {
                    gson = new Gson();
                }
                PatientInfo loadMorePatientInfo = gson.fromJson(result, PatientInfo.class);
                List<PatientInfo.Customers> customers = loadMorePatientInfo.data.customers;
                if (customers != null && customers.size() != 0) {
                    // The new rows are appended to the adapter built for the first page.
                    patientAdapter.addData(customers);
                    closeFootRefresh(pageNO, loadMorePatientInfo.page.totalPage);
                } else {
                    // An empty page gets the same onLoadMoreComplete(true) call that
                    // closeFootRefresh makes at the last page.
                    patientListView.onLoadMoreComplete(true);
                }
            }

            @Override
            public boolean onError(String error) {
                // Rolls the counter back so the next load-more asks for the same page. For
                // example, pageNO goes from 2 to 3, the request fails, and it drops back to 2.
                pageNO--;
                patientListView.onLoadMoreComplete(false);
                return false;
            }
        });
    }

    /**
     * Compares the field pageNO with the server's totalPage. Page 2 of 3 passes false so more
     * loads may follow; page 3 of 3 passes true.
     */
    private void closeFootRefresh(int pageNo, int totalPage) {
        if (pageNO >= totalPage) {
            patientListView.onLoadMoreComplete(true);
        } else {
            patientListView.onLoadMoreComplete(false);
        }
    }

    @Override
    public void OnRefresh() {
        refreshData();
    }

    private void refreshData() {
        // Always asks for page 1 with the current keyword. pageNO is reset only when showFirstPage
        // runs on a non-empty reply.
        chatManager.getCustomerListRefresh(1, pageSize, keyword, new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                // The refresh indicator stops on every successful reply, even one that has no
                // rows.
                patientListView.onRefreshComplete();
                if (gson == null) {
                    gson = new Gson();
                }
                PatientInfo refreshPatientInfo = gson.fromJson(result, PatientInfo.class);
                List<PatientInfo.Customers> customers = refreshPatientInfo.data.customers;
                if (customers != null && customers.size() != 0) {
                    showFirstPage(customers);
                } else {
                    // An empty reply keeps the rows already shown. The "联系人不存在" (contact does not
                    // exist) toast appears only while a search keyword is set.
                    if (!StringUtils.isEmpty(keyword)) {
                        ToastUtils.show(mContext, "联系人不存在");
                    }
                }
            }

            @Override
            public boolean onError(String error) {
                patientListView.onRefreshComplete();
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, DoctorInterrogationActivity.class);
        // Positions are offset by one: row 0 of the list view is not a customer, so position 1
        // maps to index 0 of the rows the adapter shows.
        PatientInfo.Customers customer = (PatientInfo.Customers) patientAdapter.getItem(position - 1);
        // remarkName is always put, with "" when it is missing, so the receiving screen always
        // finds the key.
        intent.putExtra("customerId", customer.customerId);
        intent.putExtra("name", customer.name);
        intent.putExtra("avatar", customer.avatar);
        if (!StringUtils.isEmpty(customer.remarkName)) {
            intent.putExtra("remarkName", customer.remarkName);
        } else {
            intent.putExtra("remarkName", "");
        }
        ((Activity) mContext).startActivityForResult(intent, 0);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the IME search action is handled and consumed. Every other action returns false so
        // the default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The keyboard closes even when the box is empty. It is closed once more after a
            // search request has been sent.
            KeyBoardUtils.closeKeybord(searcher, mContext);
            String searchText = searcher.getText().toString().trim();

            if (StringUtils.isEmpty(searchText)) {
                // Blank input only shows a toast asking for a keyword; keyword and the list stay
                // as they are.
                ToastUtils.show(mContext, "请输入关键字");
            } else {
                // keyword is stored before the request, so later refreshes and load-mores filter
                // by it too.
                keyword = searchText;
                chatManager.getCustomerList(1, pageSize, keyword, new IRequestListener() {
                    @Override
                    public void onSuccess(String result) {
                        if (gson == null) {
                            gson = new Gson();
                        }
                        PatientInfo refreshPatientInfo = gson.fromJson(result, PatientInfo.class);
                        List<PatientInfo.Customers> customers = refreshPatientInfo.data.customers;
                        if (customers != null && customers.size() != 0) {
                            showFirstPage(customers);
                        } else {
                            // A search with no matches keeps the current rows on screen.
                            ToastUtils.show(mContext, "联系人不存在");
                        }
                    }

                    @Override
                    public boolean onError(String error) {
                        patientListView.onRefreshComplete();
                        return false;
                    }
                });
                KeyBoardUtils.closeKeybord(searcher, mContext);
            }
            result = true;
        }
        return result;
    }

    /**
     * Shows a first page that a refresh, search or a cleared box fetched. The first load may have
     * come back empty or failed: then the list is hidden and has no adapter yet.
     */
    private void showFirstPage(List<PatientInfo.Customers> customers) {
        noDataRl.setVisibility(View.GONE);
        patientListView.setVisibility(View.VISIBLE);
        if (patientAdapter == null) {
            patientAdapter = new PatientAdapter(mContext, customers, false);
            patientListView.setAdapter(patientAdapter);
        } else {
            // Replaces all rows in the existing adapter.
            patientAdapter.refresh(customers);
        }
        patientListView.onRefreshComplete();
        // Turns load-more back on in case an earlier load reached the last page.
        patientListView.onLoadMoreComplete(false);
        // The next load-more then raises pageNO to 2.
        pageNO = 1;
    }

    /**
     * Left empty; the TextWatcher interface requires it.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit that leaves the box blank, including one that leaves only spaces.
        // For example, deleting the last letter of a search brings back the full list.
        if (StringUtils.isEmpty(s.toString().trim())) {
            patientListView.onLoadMoreComplete(false);
            keyword = "";
            chatManager.getCustomerList(1, pageSize, keyword, new IRequestListener() {
                @Override
                public void onSuccess(String result) {
                    if (gson == null) {
                        gson = new Gson();
                    }
                    PatientInfo refreshPatientInfo = gson.fromJson(result, PatientInfo.class);
                    List<PatientInfo.Customers> customers = refreshPatientInfo.data.customers;
                    // An empty reply is ignored without a message.
                    if (customers != null && customers.size() != 0) {
                        showFirstPage(customers);
                    }
                }

                @Override
                public boolean onError(String error) {
                    patientListView.onRefreshComplete();
                    return false;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The no-data image is the only view with this listener, and tapping it reloads
            // through initData.
            case R.id.no_data_iv:
                initData();
                break;
        }
    }

    /**
     * Called from outside to re-show the list. It refetches page 1 only when no search is active,
     * so search results stay untouched.
     */
    public void refreshPageData() {
        noDataRl.setVisibility(View.GONE);
        patientListView.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(keyword)) {
            refreshData();
        }
    }
}
