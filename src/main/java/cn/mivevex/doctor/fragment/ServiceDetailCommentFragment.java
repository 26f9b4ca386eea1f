/*
 * Shows a service's comments as a paged list, with a placeholder image when there are none or the
 * first load fails. The service id comes from the fragment arguments. The host
 * DoctorServiceDetailActivity holds shared state: the comment count, a first-time flag and a
 * cached copy of page one. The first instance fetches page one and caches it, and later instances
 * rebuild from the cache. Load-more then fetches the next page and appends it to the same adapter.
 */
package cn.mivevex.doctor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.CommentListViewAdapter;
import cn.mivevex.doctor.manager.CommentManager;
import cn.mivevex.doctor.mode.DoctorServiceCommentInfo;
import cn.mivevex.doctor.mode.DoctorServiceCommentInfo.Comments;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.view.DoctorServiceDetailActivity;
import cn.mivevex.doctor.view.widget.ScrollRefreshListView;
import cn.mivevex.doctor.view.widget.ScrollRefreshListView.IOnLoadMoreListener;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 服务详情中的评价 fragment
 * 
 */
public class ServiceDetailCommentFragment extends BaseFragment implements IOnLoadMoreListener, OnClickListener {

	@ViewInject(R.id.fragment_servicedetail_comment_listview)
	private ScrollRefreshListView listView;

	private DoctorServiceCommentInfo serviceComment;

	private CommentListViewAdapter adapter;

	private CommentManager manager;

	private Gson gson;

	/**
	 * 1-based page index. OnLoadMore increments it before requesting, and decrements it again when
	 * that request fails, so it holds the last page loaded or being asked for.
	 */
	private int pageNO = 1;

	/**
	 * The same page size is sent with every request; the total page count comes back in each
	 * reply.
	 */
	private int pageSize = 10;

	private int serviceId;
	
	@ViewInject(R.id.no_data_iv)
	private ImageView noDataIv;
	
	@ViewInject(R.id.no_data_rl)
	private RelativeLayout noDataRl;

	@Override
	public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// The argument under this key holds the service id used by every request; if the key is
		// absent, Bundle.getInt returns 0.
		serviceId = this.getArguments().getInt("serviceComment");

		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_servicedetail_comment, null);
		return viewGroup;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		noDataIv.setOnClickListener(this);
		
		// A zero count from the host shows the empty placeholder and never registers load-more, so
		// no request is ever sent.
		if (((DoctorServiceDetailActivity) getActivity()).getCommentCount() == 0) {
			
			noDataRl.setVisibility(View.VISIBLE);
			noDataIv.setBackgroundResource(R.drawable.no_data_comment);
			noDataIv.setClickable(false);
			listView.setVisibility(View.GONE);
			
		} else {
			
			listView.setOnLoadMoreListener(this);
			initData();
			
		}
	}

	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Only the first creation fetches page one. Later ones reuse the copy cached in the
		// activity, because onDestroy clears the flag, unless no copy was cached yet.
		if (((DoctorServiceDetailActivity) getActivity()).getIsFirist()
				|| ((DoctorServiceDetailActivity) getActivity()).getServiceCommentInfo() == null) {
			
			manager = new CommentManager(getActivity());
			// pageNO is still 1 here, so this request fetches the first page.
			manager.getServiceComment(pageNO, pageSize, serviceId, new IRequestListener() {

				@Override
				public void onSuccess(String result) {
					if (gson == null) {
						gson = new Gson();
					}

					noDataRl.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					
					// The parsed page is cached in the activity so that later instances of this
					// fragment can skip the request.
					serviceComment = gson.fromJson(result, DoctorServiceCommentInfo.class);
					((DoctorServiceDetailActivity) getActivity()).setServiceCommentInfo(serviceComment);
					
					if (serviceComment.data.comments != null && serviceComment.data.comments.size() != 0) {
						// The adapter is built once around the first page's list; later pages are
						// added through addData.
						if (adapter == null) {
							adapter = new CommentListViewAdapter(getActivity(), serviceComment.data.comments);
						}
						listView.setAdapter(adapter);
					}else {
						noDataRl.setVisibility(View.VISIBLE);
						noDataIv.setBackgroundResource(R.drawable.no_data_comment);
						noDataIv.setClickable(false);
						listView.setVisibility(View.GONE);
					}
				}

				@Override
				public boolean onError(String error) {
					// A failed first load replaces the list with the error image.
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.load_error);
					noDataIv.setClickable(true);
					listView.setVisibility(View.GONE);
					return false;
				}
			});
		} else {
			manager = new CommentManager(getActivity());
			gson = new Gson();
			serviceComment = ((DoctorServiceDetailActivity) getActivity()).getServiceCommentInfo();
			if (serviceComment.data.comments != null && serviceComment.data.comments.size() != 0) {
				if (adapter == null) {
					adapter = new CommentListViewAdapter(getActivity(), serviceComment.data.comments);
				}
				listView.setAdapter(adapter);
				// Unlike the network path, the cached path sets the footer state from the cached
				// total right away.
				closeFootRefresh(pageNO, serviceComment.page.totalPage);
			}
		}
	}

	@Override
	public void OnLoadMore() {
		// Pre-increment requests the next page, so from 1 it asks for page 2. This relies on
		// manager and gson, which initData sets right after the listener is registered.
		manager.getServiceCommentRefresh(++pageNO, pageSize, serviceId, new IRequestListener() {

			@Override
			public void onSuccess(String result) {

				DoctorServiceCommentInfo loadMoreinfo = gson.fromJson(result, DoctorServiceCommentInfo.class);
				List<Comments> comments = loadMoreinfo.data.comments;
				if (comments != null && comments.size() != 0) {
					adapter.addData(comments);
					closeFootRefresh(pageNO, loadMoreinfo.page.totalPage);
				} else {
					// An empty page ends loading the same way as reaching the last page.
					listView.onLoadMoreComplete(true);
				}
			}

			@Override
			public boolean onError(String error) {
				pageNO--;
				listView.onLoadMoreComplete(false);
				return false;
			}
		});
	}

	private void closeFootRefresh(int pageCurrent, int pageCount) {
		
		// Compares the pageNO field, not pageCurrent. For example, page 3 of 3 passes true, and
		// page 2 of 3 passes false.
		if (pageNO >= pageCount) {
			
			listView.onLoadMoreComplete(true);
		} else {
			
			listView.onLoadMoreComplete(false);
		}
		
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		((DoctorServiceDetailActivity) getActivity()).setIsFirist(false);
	}

	@Override
	public void onClick(View v) {
		
	}

}
