/*
 * Shows one patient's case timeline in a list under a patient header, and lets the doctor send a
 * case request or edit trace entries. onViewCreated reads the customer from the host activity,
 * adds the header and starts initData. Each loaded first page goes through showView, which makes
 * sure the newest timeline starts with an empty trace entry and then rebuilds the adapter over
 * timeLinesList. Scrolling to the end fetches further pages, updateView reloads page 1, and
 * onActivityResult writes edited trace ids and text back into timeLinesList. A confirmed case
 * request is stored locally and announced by broadcast.
 */
package cn.mivevex.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.NewDoctorCaseAdapter;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo.Info;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo.TimeLine;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo.TimeLineData;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorCaseFragment extends BaseFragment implements OnClickListener, OnScrollListener {

	/**
	 * Set by annotation rather than looked up, so it must be injected before onViewCreated uses
	 * it.
	 */
	@ViewInject(R.id.new_fragment_doctor_case)
	private ListView fragmentDoctorCaseListView;
	private CircleImageView patientHeaderPic;
	private TextView patientName;
	private TextView patientWork;
	private TextView patientSex;
	private TextView patientAge;
	private TextView patientHeight;
	private TextView patientWeight;
	
	private TextView updatePatientCase;
	
	/**
	 * Read from the host activity in onViewCreated and used for every request, for the local
	 * records and for the broadcast.
	 */
	private int customerId;
	private String customerAvatar;
	private String customerName;
	
	@ViewInject(R.id.close_all_case)
	private ImageView closeAllCase;

	private DoctorInterrogationManager manager;
	private DoctorTimeLinesInfo doctorTimeLinesInfo;
	
	/**
	 * The same list handed to the adapter in showView, so edits made to it in onActivityResult
	 * appear after notifyDataSetChanged.
	 */
	private List<TimeLine> timeLinesList;
	/**
	 * A 1-based page index: initData and updateView request page 1, and each end-of-list scroll
	 * raises it by one.
	 */
	private int pageNO = 1;
	private int pageSize = 10;

	private MessageRecordsDBService messageRecordsDBService;
	private MessagesDBService messagesDBService;
	
	private NewDoctorCaseAdapter newDoctorCaseAdapter;
	
	private Gson gson;
	
	private boolean loadMore = true;

	/**
	 * The id of the first entry of the newest timeline after a load, or of the trace entry most
	 * recently added through onActivityResult.
	 */
	private int caseId;
	@Override
	public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.new_fragment_doctor_case, null);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// These casts require the host activity to be a DoctorInterrogationActivity.
		customerId = ((DoctorInterrogationActivity)getActivity()).getCustomerId();
		customerAvatar = ((DoctorInterrogationActivity)getActivity()).getCustomerAvatar();
		customerName = ((DoctorInterrogationActivity)getActivity()).getCustomerName();
		
		LinearLayout headerView = (LinearLayout) View.inflate(getActivity(), R.layout.doctor_case_header, null);
		patientHeaderPic = (CircleImageView) headerView.findViewById(R.id.fragment_patient_case_headpicture);
		patientName = (TextView) headerView.findViewById(R.id.fragment_patient_case_patient_name);
		patientWork = (TextView) headerView.findViewById(R.id.fragment_patient_case_patient_work);
		patientSex = (TextView) headerView.findViewById(R.id.fragment_patient_case_patient_sex);
		patientAge = (TextView) headerView.findViewById(R.id.fragment_patient_case_patient_age);
		patientHeight = (TextView) headerView.findViewById(R.id.fragment_patient_case_patient_height);
		patientWeight = (TextView) headerView.findViewById(R.id.fragment_patient_case_patient_weight);
		
		updatePatientCase = (TextView) headerView.findViewById(R.id.fragment_patient_case_update);
		
		// The header is added here, before showView sets any adapter.
		fragmentDoctorCaseListView.addHeaderView(headerView);
		
		manager = new DoctorInterrogationManager(getActivity());
		
		closeAllCase.setOnClickListener(this);
		updatePatientCase.setOnClickListener(this);

		fragmentDoctorCaseListView.setOnScrollListener(this);
		
		initData();

	}

	private void initData() {
		manager.getTimelineInfos(pageNO, pageSize, customerId, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				if(gson == null){
					gson = new Gson();
				}
				doctorTimeLinesInfo = gson.fromJson(result, DoctorTimeLinesInfo.class);
				// showView runs before the id is read because it replaces an empty or missing
				// timeline list with one that holds a placeholder, so get(0) below finds a
				// timeline.
				showView();
				setCaseId(doctorTimeLinesInfo.data.timelines.get(0).data.get(0).getId());


			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}
	
	private void showHeaderView(Info info){
		// A fixed suffix is appended to the avatar address before the image is loaded.
		ImageUtil.displayNormalImgCustomer(customerAvatar+"@!avatar150x150", patientHeaderPic);
		patientName.setText(customerName);
		if(info != null){
			// An empty work value leaves the field unchanged, so the layout's default text stays.
			if(!StringUtils.isEmpty(info.work)){
				patientWork.setText(info.work);
			}
			// 0 maps to the unknown label, 1 to male and any other value to female.
			patientSex.setText(info.sex==0?"未知":info.sex==1?"男":"女");
			
			// A missing birthday is shown as an age of 0.
			if(info.birthday == null){
				patientAge.setText("0岁");
			}else{
			patientAge.setText(TimeUtil.getAge(info.birthday)+"岁");
			}
			patientHeight.setText(info.height+"cm");
			patientWeight.setText(info.weight+"KG");
		}
	}
	
	private TimeLine createTimeLine(Long newTime){
		// TimeLine and TimeLineData are inner classes, so a throwaway DoctorTimeLinesInfo is
		// created to own each one.
		TimeLine newTimeLine = new DoctorTimeLinesInfo().new TimeLine();
		newTimeLine.setTime(newTime);
		// Counts start as [1, 0, 0]; the first slot is set to 1 as the single trace entry is added
		// below.
		List<Integer> counts = new ArrayList<>();
		counts.add(1);
		counts.add(0);
		counts.add(0);
		newTimeLine.setCounts(counts);
		
		List<TimeLineData> newTimeLineDataList = new ArrayList<>();
		
		TimeLineData newTimeLineData = new DoctorTimeLinesInfo().new TimeLineData();
		newTimeLineData.setContent("");
		newTimeLineData.setType("trace");
		newTimeLineDataList.add(newTimeLineData);
		
		newTimeLine.setData(newTimeLineDataList);
		
		return newTimeLine;
	}
	
	public void updateView(){
		pageNO = 1;
		
		manager.getTimelineInfosRefresh(pageNO, pageSize, customerId, new IRequestListener() {
			
			@Override
			public void onSuccess(String result) {
				if(gson == null){
					gson = new Gson();
				}
				// The list that the current adapter was built on is emptied before the new
				// response replaces it.
				if(doctorTimeLinesInfo != null && doctorTimeLinesInfo.data.timelines != null){
					doctorTimeLinesInfo.data.timelines.clear();
				}
				
				doctorTimeLinesInfo = gson.fromJson(result, DoctorTimeLinesInfo.class);
				
				showView();
				loadMore = true;
				setCaseId(doctorTimeLinesInfo.data.timelines.get(0).data.get(0).getId());
			}
			
			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}
	
	public String getCaseContent(){
		// Valid only after a load has run showView; returns the content of the top entry, which
		// showView may have made an empty placeholder.
		return timeLinesList.get(0).data.get(0).content;
	}

	public int getCaseId() {
		return caseId;
	}

	public void setCaseId(int caseId) {
		this.caseId = caseId;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_patient_case_update:
			// 发送催促病案
			new DRDialog(getActivity(), "提示", "是否发送催促病案", new DRDialog.DRDialogOnclickListener() {

				@Override
				public void submit() {
					// Runs only on confirmation; a successful request shows a toast and is then
					// recorded locally by saveRequestCase with the server's response.
					manager.requestCase(customerId, IDRApplication.APP_VERSION_CODE, Constants.TERMINAL, new IRequestListener() {

						@Override
						public void onSuccess(String result) {
							ToastUtils.show(getActivity(), "催促病案发送成功");
							saveRequestCase(result);
						}

						@Override
						public boolean onError(String error) {
							return false;
						}
					});
				}

				@Override
				public void cancel() {
					// The dialog dismisses itself after either button, so nothing is needed here.
					return;
				}
			}).show();
			break;
		case R.id.close_all_case:
			// The adapter exists only after the first load has reached showView.
			if(newDoctorCaseAdapter != null){
				newDoctorCaseAdapter.closeAllCase();
			}
			break;
		}
	}
	
	

	protected void saveRequestCase(String result) {
		
		// Both database services are created on first use and reused afterwards.
		if(messageRecordsDBService == null){
			messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
		}
		
		if(messagesDBService == null){
			messagesDBService = new MessagesDBService(IDRApplication.getInstance());
		}
		
			// A missing doctor id is stored as -1.
			int doctorId = SpUtils.getInt(getActivity(), "doctorid", -1);
			Message message = new Message();
			message.setDoctorId(doctorId);
			message.setCustomerId(customerId);
			message.setCustomerName(customerName);
			message.setCustomerAvatar(customerAvatar);
			message.setRecordContent("[催促病案]");
			message.setTime(System.currentTimeMillis());
			message.setSendDirection(Constants.DOCTOR_SEND);
			message.setType("request_case");
			message.setDeviceType(Constants.TERMINAL);
			message.setVersionCode(IDRApplication.APP_VERSION_CODE);
			
			try {
				JSONObject obj = new JSONObject(result);
				// The server's message id comes from data.messageId in the response. If parsing
				// fails, the message is not inserted, but the conversation record below is still
				// written and the broadcast is still sent, with no id set.
				int messageId = obj.getJSONObject("data").getInt("messageId");
				message.setId(messageId);
				message.setState(Constants.STATE_SEND_SUCCESS);
				messagesDBService.insert(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// There is one conversation record per doctor and customer. A new record starts with
			// one unread message and the request as its last message. An existing record only gets
			// a new time, last message and type, and keeps its unread count and last update time.
			MessageRecords messageRecords = messageRecordsDBService.findById(MessageRecords.class, doctorId, customerId);
			if(messageRecords == null){
				MessageRecords messageRecords1 = new MessageRecords();
				messageRecords1.setAvatar(customerAvatar);
				messageRecords1.setDoctorId(doctorId);
				messageRecords1.setTime(System.currentTimeMillis());
				messageRecords1.setName(customerName);
				messageRecords1.setCustomerId(customerId);
				messageRecords1.setUnReadMessageCount(messageRecords1.getUnReadMessageCount()+1);
				messageRecords1.setLastMessage("[催促病案]");
				messageRecords1.setType("request_case");
				messageRecords1.setLastUpdataTime(System.currentTimeMillis());
				messageRecordsDBService.insert(messageRecords1);
			}else{
				messageRecords.setTime(System.currentTimeMillis());
				messageRecords.setLastMessage("[催促病案]");
				messageRecords.setType("request_case");
				messageRecordsDBService.update(messageRecords);
			}
			sendBroadcast(message);
	}
	
	private void sendBroadcast(Message message) {
		Intent intent = new Intent();
		// The intent carries the stored message's customer id, message id and type.
		intent.setAction("cn.mivevex.customer.ACTION_CHAT");
		intent.putExtra("customerId", message.getCustomerId());
		intent.putExtra("messageId", message.getId());
		intent.putExtra("type", message.getType());
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops with the last item visible. The count includes the
		// header, so with the header and 10 rows the count is 11 and the last visible position
		// must be 10.
		if(scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() -1){
			// loadMore blocks overlapping requests. It is set back to true on error, or on a
			// non-empty page when the adapter exists. An empty page leaves it false, so paging
			// stops until a refresh loads page 1 again.
			if(loadMore){
				loadMore = false;
				// Advanced before the request is sent, and set back if the request fails.
				pageNO++;
				
				manager.getTimelineInfosRefresh(pageNO, pageSize, customerId, new IRequestListener() {
					
					@Override
					public void onSuccess(String result) {
						if(gson == null){
							gson = new Gson();
						}
						
						DoctorTimeLinesInfo loadMoreData = gson.fromJson(result, DoctorTimeLinesInfo.class);
						
						// A page with rows is appended to the existing adapter rather than
						// rebuilding it, so showView's placeholder logic does not run for later
						// pages.
						List<TimeLine> loadMoreList = loadMoreData.data.timelines;
						if(loadMoreList != null && loadMoreList.size() != 0){
							if(newDoctorCaseAdapter != null){
								newDoctorCaseAdapter.addData(loadMoreList);
								loadMore = true;
							}
						}else{
							ToastUtils.show(getActivity(), "没有更多数据!");
						}
					}
					
					@Override
					public boolean onError(String error) {
						// The page number is stepped back so that the next scroll to the end
						// retries the same page.
						pageNO--;
						loadMore = true;
						return false;
					}
				});
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode, not requestCode, tells an added trace entry from an edited one. outPosition
		// picks the timeline and position picks the entry within it; both are -1 if the extra is
		// missing.
		if(resultCode == Constants.ADDCASETRACE){
			int id = data.getIntExtra("id", -1);
			int outPosition = data.getIntExtra("outPosition", -1);
			int position = data.getIntExtra("position", -1);
			String content = data.getStringExtra("content");
			timeLinesList.get(outPosition).data.get(position).setId(id);
			// A newly added entry also becomes the current case id.
			setCaseId(id);
			timeLinesList.get(outPosition).data.get(position).setContent(content);
			
			newDoctorCaseAdapter.notifyDataSetChanged();
			
		}else if(resultCode == Constants.UPDATECASETRACE){
			int outPosition = data.getIntExtra("outPosition", -1);
			int position = data.getIntExtra("position", -1);
			String content = data.getStringExtra("content");
			timeLinesList.get(outPosition).data.get(position).setContent(content);
			
			newDoctorCaseAdapter.notifyDataSetChanged();
		}
	}
	
	private void showView(){
		// 设置ui***********
		showHeaderView(doctorTimeLinesInfo.data.info);
		timeLinesList= doctorTimeLinesInfo.data.timelines;

		// The current time is normalised by TimeUtil.getNewTime and compared with the newest
		// timeline's time to decide whether a new top timeline is needed.
		Long newTime = TimeUtil.getNewTime(System.currentTimeMillis());
		
		if(timeLinesList == null || timeLinesList.size() == 0){
			timeLinesList = new ArrayList<DoctorTimeLinesInfo.TimeLine>();
			timeLinesList.add(createTimeLine(newTime));
			doctorTimeLinesInfo.data.setTimelines(timeLinesList);
		}else{
			// If the normalised time is later than the first timeline's time, a new timeline with
			// one empty trace entry is put in front. Otherwise, that timeline gets an empty trace
			// entry only when its first count is 0.
			if(newTime > timeLinesList.get(0).time){
				TimeLine createTimeLine = createTimeLine(newTime);
				timeLinesList.add(0, createTimeLine);
			}else{
				if(timeLinesList.get(0).counts.get(0)==0){
					// remove(int) removes by index, so counts of [0, 2, 1] become [1, 2, 1] after
					// the add, alongside the new entry at the front.
					timeLinesList.get(0).counts.remove(0);
					timeLinesList.get(0).counts.add(0, 1);
					
					TimeLineData newTimeLineData = new DoctorTimeLinesInfo().new TimeLineData();
					newTimeLineData.setContent("");
					newTimeLineData.setType("trace");
					timeLinesList.get(0).data.add(0, newTimeLineData);
				}
			}
		}
		
		newDoctorCaseAdapter = new NewDoctorCaseAdapter(getActivity(), timeLinesList, fragmentDoctorCaseListView, customerId);
		fragmentDoctorCaseListView.setAdapter(newDoctorCaseAdapter);
	}
}
