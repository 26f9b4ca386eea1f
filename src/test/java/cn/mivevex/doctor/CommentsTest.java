/*
 * Drives the doctor's review screen from end to end. It opens the screen from Home and checks the
 * first page of ten reviews. It makes the second page fail once while offline, then load on the
 * next idle scroll. It then replies to the first review and checks the reply four ways: the
 * empty-text toast, the adapter's data, the row's inner reply list, and a newly built screen that
 * loads again from the backend.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.mivevex.doctor.mode.DoctorServiceCommentInfo;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.MyCommentActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;

/** My reviews, paged, and a reply to one of them. */
public class CommentsTest extends AppTestBase {

	/**
	 * Waits until the first load has set an adapter. The cast to HeaderViewListAdapter holds
	 * because the list carries extra header or footer views, so data rows are reached through
	 * getWrappedAdapter, whose indices skip them.
	 */
	private static HeaderViewListAdapter reviews(MyCommentActivity comments) {
		ListView lv = comments.findViewById(R.id.my_comment_listview);
		idleUntil(() -> lv.getAdapter() != null);
		return (HeaderViewListAdapter) lv.getAdapter();
	}

	private static String lastReply(HeaderViewListAdapter reviews, int row) {
		DoctorServiceCommentInfo.Comments c = (DoctorServiceCommentInfo.Comments) reviews.getWrappedAdapter().getItem(row);
		// The newest reply is the last entry of additionals. A review with no replies would make
		// this index -1 and throw.
		return c.additionals.get(c.additionals.size() - 1).content;
	}

	@Test
	public void readsReviewsPagedAndReplies() {
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.doctor_comment).performClick();
		MyCommentActivity comments = ServicesTest.next(home, MyCommentActivity.class);
		RefreshListView lv = comments.findViewById(R.id.my_comment_listview);
		HeaderViewListAdapter reviews = reviews(comments);
		assertEquals(10, reviews.getWrappedAdapter().getCount());
		// Selecting the second-last position and waiting for the last one to show brings the
		// list's end into view before the idle scroll events below.
		lv.setSelection(lv.getCount() - 2);
		idleUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		// The second page fails on the network once, then comes on the next load.
		offline(() -> lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The ten rows of page one plus the two that page two brings give 12.
		idleUntil(() -> reviews.getWrappedAdapter().getCount() == 12);

		lv.setSelection(0);
		// List position 1 is data row 0, the one lastReply checks below, because one header view
		// comes first. The reply box hint then names that review's author.
		ServicesTest.tap(lv, 1);
		TextView reply = comments.findViewById(R.id.add_comment_et);
		assertEquals("回复张伟", reply.getHint().toString());
		comments.findViewById(R.id.add_comment_bt).performClick();
		assertEquals("评论不能为空", Toasts.latest());
		reply.setText("记得按时复诊。");
		comments.findViewById(R.id.add_comment_bt).performClick();
		// An emptied box is the signal that the send has finished.
		idleUntil(() -> reply.getText().length() == 0);
		assertEquals("记得按时复诊。", lastReply(reviews, 0));
		ListView inner = ServicesTest.row(lv, 1).findViewById(R.id.item_detail_listview_reply);
		assertEquals("医生回复：记得按时复诊。", ServicesTest.text(inner.getAdapter().getView(inner.getAdapter().getCount() - 1, null, inner), R.id.inner_listview_textview));

		// A new screen loads the reviews again from the backend, so the reply must have been
		// stored there and not only added to the local list.
		assertEquals("记得按时复诊。", lastReply(reviews(Robolectric.buildActivity(MyCommentActivity.class).setup().get()), 0));
	}
}
