/*
 * Lists the comments the doctor has received in a list that supports pull-to-refresh and
 * load-more, and lets the doctor reply to a chosen comment. initData loads page 1 and either fills
 * the adapter or shows an empty or error image. OnRefresh reloads page 1, and OnLoadMore appends
 * the next page. Tapping a row stores its position and toggles the keyboard, and the keyboard
 * state callback shows or hides the reply bar. The send button posts the reply for that row and
 * adds it through the adapter. Item clicks and replies look up comments in serviceCommentInfo from
 * the initial load.
 */
package cn.mivevex.doctor.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.CommentListViewAdapter;
import cn.mivevex.doctor.manager.CommentManager;
import cn.mivevex.doctor.mode.DoctorServiceCommentInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.ListenerHeightChangeView;
import cn.mivevex.doctor.view.widget.RefreshListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentActivity extends BaseActivity implements RefreshListView.IOnRefreshListener,RefreshListView.IOnLoadMoreListener,View.OnClickListener,ListenerHeightChangeView.KeyBoradStateListener,AdapterView.OnItemClickListener, TextWatcher{

	@ViewInject(R.id.my_comment_listview)
	private RefreshListView listView;

	@ViewInject(R.id.open_left_menu)
	private ImageView back;

	@ViewInject(R.id.user_center_title)
	private TextView title;

	@ViewInject(R.id.no_data_rl)
	private RelativeLayout noDataRl;

	@ViewInject(R.id.no_data_iv)
	private ImageView noDataIv;
	
	@ViewInject(R.id.comment_root)
	private ListenerHeightChangeView commentRoot;

	@ViewInject(R.id.add_comment_ll)
	private LinearLayout addCommentLL;
	
	@ViewInject(R.id.add_comment_et)
	private EditText addCommentEt;
	
	@ViewInject(R.id.add_comment_bt)
	private Button addCommentBt;
	
	private DoctorServiceCommentInfo serviceCommentInfo;

	private CommentManager manager;

	private CommentListViewAdapter adapter;

	/**
	 * Number of the last page requested: OnLoadMore adds one before asking, a failed load-more
	 * takes one away, and a refresh that returns a list sets it back to 1.
	 */
	private int pageNO = 1;
	private int pageSize = 10;
	private Gson gson;
	
	private InputMethodManager inputManager;
	
	/**
	 * List position of the tapped row, -1 until a row is tapped. The position is one more than the
	 * index into the comments list, so position 1 answers comments.get(0).
	 */
	private int currentComment = -1;

	@Override
	protected int initLayout() {
		return R.layout.activity_my_comment;
	}

	@Override
	protected void initView() {
		title.setText("评价列表");

		back.setOnClickListener(this);

		addCommentEt.addTextChangedListener(this);
		
		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		listView.setOnItemClickListener(this);

		commentRoot.setKeyBordStateListener(this);

		addCommentBt.setOnClickListener(this);

		noDataIv.setOnClickListener(this);

		inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	protected void initData() {
		// The manager is kept across calls because tapping the error image calls initData again.
		if (manager == null) {
			manager = new CommentManager(this);
		}
		manager.getAllComment(pageNO, pageSize, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				// Visibility is reset first, so a retry after an error shows the list again.
				noDataRl.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				serviceCommentInfo = gson.fromJson(result,
						DoctorServiceCommentInfo.class);
				List<DoctorServiceCommentInfo.Comments> comments = serviceCommentInfo.data.comments;
				if (comments == null || comments.size() == 0) {
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.no_data_comment);
					noDataIv.setClickable(false);
					listView.setVisibility(View.GONE);
				} else {
					// The adapter is built on the first non-empty load only.
					if (adapter == null) {
						adapter = new CommentListViewAdapter(
								MyCommentActivity.this, comments);
					}
					listView.setAdapter(adapter);
				}
			}

			@Override
			public boolean onError(String error) {
				noDataRl.setVisibility(View.VISIBLE);
				noDataIv.setBackgroundResource(R.drawable.load_error);
				// Clickable only in the error state, so tapping the error image retries through
				// onClick; the empty-data image does not react.
				noDataIv.setClickable(true);
				listView.setVisibility(View.GONE);
				return false;
			}
		});
	}

	@Override
	public void OnLoadMore() {
		// Adds one before the request, so it asks for the page after the last one loaded: pageNO 1
		// requests page 2.
		manager.getAllCommentRefresh(++pageNO, pageSize,
				new IRequestListener() {

					@Override
					public void onSuccess(String result) {
						if (gson == null) {
							gson = new Gson();
						}
						DoctorServiceCommentInfo loadMoreInfo = gson.fromJson(
								result, DoctorServiceCommentInfo.class);
						List<DoctorServiceCommentInfo.Comments> comments = loadMoreInfo.data.comments;
						// An empty page passes true, the same value closeFootRefresh passes once
						// the last page is reached.
						if (comments == null || comments.size() == 0) {
							listView.onLoadMoreComplete(true);
						} else {
							adapter.addData(comments);
							closeFootRefresh(pageNO,
									loadMoreInfo.page.totalPage);
						}
					}

					@Override
					public boolean onError(String error) {
						// The failed page is asked for again on the next load.
						pageNO--;
						listView.onLoadMoreComplete(false);
						return false;
					}
				});
	}

	@Override
	public void OnRefresh() {
		// Always asks for page 1; pageNO is reset only when the response carries a list, so after
		// a failed refresh, load-more carries on from the old page.
		manager.getAllCommentRefresh(1, pageSize, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				listView.onRefreshComplete();
				DoctorServiceCommentInfo refreshInfo = gson.fromJson(result,
						DoctorServiceCommentInfo.class);
				List<DoctorServiceCommentInfo.Comments> comments = refreshInfo.data.comments;
				if (comments != null) {
					adapter.refresh(comments);
					// Passes false so load-more does not stay in the finished state an earlier
					// load may have set.
					listView.onLoadMoreComplete(false);
					pageNO = 1;
				}
			}

			@Override
			public boolean onError(String error) {
				listView.onRefreshComplete();
				return false;
			}
		});
	}

	/**
	 * Compares the pageNO field with the server's totalPage: pageNO 3 with totalPage 3 passes
	 * true, and pageNO 2 passes false.
	 */
	private void closeFootRefresh(int pageNo, int totalPage) {
		if (pageNO >= totalPage) {
			listView.onLoadMoreComplete(true);
		} else {
			listView.onLoadMoreComplete(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_data_iv:
			initData();
			break;
		case R.id.open_left_menu:
			finish();
			break;

		case R.id.add_comment_bt:
			if (StringUtils.isEmpty(addCommentEt.getText().toString())) {
				ToastUtils.show(this, "评论不能为空");
			} else {
				// Turns the tapped position into its comment (position 3 gives comments.get(2));
				// the value is final so the callback can use it.
				final DoctorServiceCommentInfo.Comments comments = serviceCommentInfo.data.comments.get(currentComment-1);
				manager.additionalComment(comments.id, comments.customerId, addCommentEt.getText().toString(), new IRequestListener() {
					
					@Override
					public boolean onError(String error) {
						return false;
					}
					
					@Override
					public void onSuccess(String result) {
						try {
							int id = new JSONObject(result).getJSONObject("data").getInt("id");
							// The reply shown on screen is built from the id the server returned,
							// the text still in the field (read before it is cleared below), the
							// parent comment's fields and the current time.
							DoctorServiceCommentInfo.Additionals additionals = new DoctorServiceCommentInfo().new Additionals(comments.id, addCommentEt.getText().toString(), comments.name, comments.customerId, comments.doctorId, id, 1, System.currentTimeMillis());
							// Makes sure the parent comment has a reply list; adapter.addComment
							// receives only the row index and the new reply.
							if (comments.additionals == null) {
								comments.additionals = new ArrayList<DoctorServiceCommentInfo.Additionals>();
							}
							adapter.addComment(currentComment-1, additionals);
							addCommentEt.setText("");
							inputManager.hideSoftInputFromWindow(addCommentBt.getWindowToken(), 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void stateChange(int state) {
        // State 0 hides the reply bar; state 1 shows it and focuses the text field; any other
        // value changes nothing.
        switch (state)
        {
        case 0:
        	addCommentLL.setVisibility(View.GONE);
        	break;
        case 1:
        	addCommentLL.setVisibility(View.VISIBLE);
        	addCommentEt.requestFocus();
        	break;
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a different row clears the draft, while tapping the same row again keeps it.
		if (currentComment != position) {
			addCommentEt.setText("");
			currentComment = position;
		}
		// The hint names the author of the comment being answered.
		addCommentEt.setHint("回复" + serviceCommentInfo.data.comments.get(position - 1).name);
		// Toggles the soft keyboard, so a second tap while it is open closes it.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The send button shows only while the field has text, so it disappears when the field is
		// cleared after a send.
		if (s.toString().length() == 0) {
			addCommentBt.setVisibility(View.GONE);
		} else {
			addCommentBt.setVisibility(View.VISIBLE);
		}
	}
	
}
