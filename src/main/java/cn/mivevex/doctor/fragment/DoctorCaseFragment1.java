/*
 * Shows one of a customer's cases inside DoctorInterrogationActivity and lets the doctor browse,
 * extend and request them. initData or updateView fetch page 1 of up to 1000 cases through
 * DoctorInterrogationManager, parse them with Gson into patientCaseInfo, and showView renders the
 * entry at index currentCase. The case strip and the trace list both send clicks to
 * OnMoreItemClick, which either switches currentCase or opens UpdateSemeiographyActivity; its
 * results come back through onActivityResult and are merged into the cached patientCaseInfo
 * without a new request. The request-case action sends a request, then saveRequestCase stores a
 * Message and a MessageRecords row and sendBroadcast announces it. patientCaseInfo and currentCase
 * are shared by all these paths, so the click and result handlers need a successful load first.
 */
package cn.mivevex.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.MoreCaseAdapter;
import cn.mivevex.doctor.adapter.PatientCaseGridViewAdapter;
import cn.mivevex.doctor.adapter.SemeiographyAdapter;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.mode.PatientCaseInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.DetailCaseActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.UpdateSemeiographyActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.ExpandableTextView;
import cn.mivevex.doctor.view.widget.HorizontalListView;
import cn.mivevex.doctor.view.widget.InnerGridView;
import cn.mivevex.doctor.view.widget.InnerListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看当前选中Case 的疗程内容
 */
public class DoctorCaseFragment1 extends BaseFragment implements View.OnClickListener {

	// 医生与病人的一条case的id
	private int caseId;

	public int getCaseId() {
		return caseId;
	}

	public void setCaseId(int caseId) {
		this.caseId = caseId;
	}

	@ViewInject(R.id.fragment_patient_case_patient_name)
	private TextView patientName;
	@ViewInject(R.id.fragment_patient_case_update)
	private TextView updatePatientCase;
	@ViewInject(R.id.fragment_patient_case_patient_sex)
	private TextView patientSex;
	@ViewInject(R.id.fragment_patient_case_patient_weight)
	private TextView patientWeight;
	@ViewInject(R.id.fragment_patient_case_patient_height)
	private TextView patientHeight;
	@ViewInject(R.id.fragment_patient_case_patient_age)
	private TextView patientAge;
	@ViewInject(R.id.fragment_patient_case_patient_work)
	private TextView patientWork;
	@ViewInject(R.id.fragment_patient_case_headpicture)
	private CircleImageView patientHeadPic;
	@ViewInject(R.id.fragment_patient_case_time)
	private TextView patientCaseTile;
	@ViewInject(R.id.fragment_patient_case_symptom_mysymptom)
	private ExpandableTextView patientCaseDescription;
	@ViewInject(R.id.fragment_patient_case_symptom_gridview)
	private InnerGridView patientCaseGridView;
	@ViewInject(R.id.fragment_patient_case_badhabits_text)
	private TextView patientCaseBadhabits;
	@ViewInject(R.id.fragment_patient_case_badhabits_gridview)
	private InnerGridView patientCaseBadhabitsGridView;
	@ViewInject(R.id.fragment_patient_case_badhabits_content)
	private ExpandableTextView patientCaseBadhabitsContent;
	@ViewInject(R.id.fragment_patient_case_solution_content)
	private ExpandableTextView patientCaseSolutionContent;
	@ViewInject(R.id.semeiography_listview)
	private InnerListView semeiographyListView;
	@ViewInject(R.id.sv)
	private ScrollView sv;
	@ViewInject(R.id.add_case_iv)
	private ImageView addCaseImage;

	// 提示没有记录
	@ViewInject(R.id.no_data_rl)
	private RelativeLayout noDataRl;

	@ViewInject(R.id.no_data_iv)
	private ImageView noDataIv;
	@ViewInject(R.id.no_data_iv_send)
	private ImageView noDataIvSend;

	@ViewInject(R.id.more_case_lv)
	private HorizontalListView moreCaseListView;
	@ViewInject(R.id.more_case_ll)
	private LinearLayout moreCaseLl;
	/**
	 * Rebuilt on every showView call from the full case list, so the strip always lists all loaded
	 * cases.
	 */
	private MoreCaseAdapter moreCaseAdapter;
	@ViewInject(R.id.fragment_patient_case_news)
	private ImageView patientCaseNews;
	@ViewInject(R.id.show_more_case)
	private ImageView moreCase;
	@ViewInject(R.id.fragment_patient_case_detailedrecords)
	private RelativeLayout patientCaseDetailRecords;
	/**
	 * End angle of the next rotation of the show-more icon; each showAnimation call uses it, then
	 * adds 45, so the angle after n calls is 45n.
	 */
	private int degrees = 45;
	private boolean isShowMoreCase = false;// 默认不显示更多疗程的listview

	private Gson gson;
	private PatientCaseInfo patientCaseInfo;
	private DoctorInterrogationManager manager;

	private SemeiographyAdapter semeiographyAdapter;
	/**
	 * One request for page 1 with 1000 entries is the only paging done; patientCaseInfo holds
	 * whatever that page returns.
	 */
	private int pageNO = 1;
	private int pageSize = 1000;
	private int customerId;
	private String customerAvatar;
	private String customerName;
	/**
	 * Index into patientCaseInfo.data.cases; showView, onClick, onActivityResult and
	 * OnMoreItemClick all read the case at this index.
	 */
	private int currentCase = 0;// 初始化显示第一项case,也就是默认显示最新的case

	@Override
	public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflated with a null parent and returned as the fragment's root view.
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_doctor_case, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Casts the host, so this fragment only works when attached to
		// DoctorInterrogationActivity; the customer id, avatar and name read here are used by
		// every later request and saved message.
		customerId = ((DoctorInterrogationActivity) getActivity()).getCustomerId();// customerId
		customerAvatar = ((DoctorInterrogationActivity) getActivity()).getCustomerAvatar();
		customerName = ((DoctorInterrogationActivity) getActivity()).getCustomerName();// customerName
		manager = new DoctorInterrogationManager(getActivity());
		moreCase.setOnClickListener(this);
		updatePatientCase.setOnClickListener(this);
		patientCaseDetailRecords.setOnClickListener(this);
		addCaseImage.setOnClickListener(this);
		noDataIvSend.setOnClickListener(this);
		noDataIv.setOnClickListener(this);
		// One listener class serves both lists; the flag tells it whether a click selects a case
		// (true) or a trace record (false).
		semeiographyListView.setOnItemClickListener(new OnMoreItemClick(false));
		moreCaseListView.setOnItemClickListener(new OnMoreItemClick(true));
		initData();
	}

	private void initData() {
		// On success the visibility is reset first, then set again depending on whether any case
		// came back.
		manager.getCaseList(pageNO, pageSize, customerId, new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				noDataRl.setVisibility(View.GONE);
				sv.setVisibility(View.VISIBLE);
				moreCaseLl.setVisibility(View.VISIBLE);
				patientCaseInfo = gson.fromJson(result, PatientCaseInfo.class);
				// An empty or absent case list shows the "write case" picture with its send
				// button, and noDataIv is made unclickable so tapping it does not reload.
				if (patientCaseInfo.data.cases == null || patientCaseInfo.data.cases.size() == 0) {
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.no_data_write_case);
					noDataIvSend.setVisibility(View.VISIBLE);
					noDataIvSend.setBackgroundResource(R.drawable.no_data_write_case_send);
					noDataIv.setClickable(false);
					sv.setVisibility(View.GONE);
					moreCaseLl.setVisibility(View.GONE);
				} else {
					// caseId always follows the first case in the list, even though showView
					// renders the case at currentCase.
					setCaseId(patientCaseInfo.data.cases.get(0).caseId);
					showView(patientCaseInfo, currentCase);
				}
			}

			@Override
			public boolean onError(String error) {
				// On failure the error picture is made clickable; onClick routes a tap on
				// no_data_iv back to initData, giving a retry.
				noDataRl.setVisibility(View.VISIBLE);
				noDataIv.setBackgroundResource(R.drawable.load_error);
				noDataIvSend.setVisibility(View.GONE);
				noDataIv.setClickable(true);
				sv.setVisibility(View.GONE);
				moreCaseLl.setVisibility(View.GONE);
				return false;
			}
		});
	}

	/**
	 * 展示UI
	 * 
	 * @param currentCase
	 * 
	 * @param patientCaseInfo
	 */
	protected void showView(PatientCaseInfo patientCaseInfo, int currentCase) {
		// Throws if currentCase is past the end of the list; callers keep it within the list
		// loaded by the last request.
		PatientCaseInfo.Cases cases = patientCaseInfo.data.cases.get(currentCase);
		if (cases != null) {// 判空处理
			// The news marker, update button and add-record button show only for the case at index
			// 0; any other selected case hides them.
			if (currentCase == 0) {
				patientCaseNews.setVisibility(View.VISIBLE);
				updatePatientCase.setVisibility(View.VISIBLE);
				addCaseImage.setVisibility(View.VISIBLE);
			} else {
				patientCaseNews.setVisibility(View.GONE);
				updatePatientCase.setVisibility(View.GONE);
				addCaseImage.setVisibility(View.GONE);
			}
			// The header time prefers updateTime and falls back to createTime when the case was
			// never updated.
			if (cases.updateTime == null) {
				patientCaseTile.setText(TimeUtil.time(cases.createTime));// 时间
			} else {
				patientCaseTile.setText(TimeUtil.time(cases.updateTime));// 时间
			}
			// 图片
			ImageUtil.displayNormalImgCustomer(customerAvatar, patientHeadPic);
			if (cases.name == null) {// 姓名
				patientName.setText("");
			} else {
				patientName.setText(cases.name);
			}
			if (cases.work == null) {// 学校/工作
				patientWork.setText("");
			} else {
				patientWork.setText(cases.work);
			}
			// 性别
			patientSex.setText(cases.sex == 0 ? "未知" : (cases.sex == 1 ? "男" : "女"));

			// Age is whole years from elapsed days divided by 365 with integer division, e.g.
			// 11,000 days since birthday gives 11000 / 365 = 30, shown as "30岁"; null or 0
			// birthday shows nothing.
			if (cases.birthday == null || cases.birthday == 0) {// 年龄
				patientAge.setText("");
			} else {
				patientAge.setText(((System.currentTimeMillis() - cases.birthday) / (24 * 60 * 60 * 1000) / 365) + "岁");
			}
			patientHeight.setText(cases.height + "cm");// 身高
			patientWeight.setText(cases.weight + "KG");// 体重
			// 我的症状:文字描述
			if (cases.description == null) {
				patientCaseDescription.setText("暂时没有描述症状");
			} else {
				patientCaseDescription.setText(cases.description);
			}
			// Only a null photo list hides the grid; a non-null list, even empty, is given to
			// PatientCaseGridViewAdapter.
			if (cases.descriptionPhotoUrls == null) {
				patientCaseGridView.setVisibility(View.GONE);
			} else {
				patientCaseGridView.setVisibility(View.VISIBLE);
				patientCaseGridView.setAdapter(new PatientCaseGridViewAdapter(getActivity(), cases.descriptionPhotoUrls));
			}

			/************* 病人的不良习惯 *************/
			// Reset for each case shown; the branches below hide what this case lacks.
			patientCaseBadhabitsContent.setVisibility(View.VISIBLE);
			patientCaseBadhabitsGridView.setVisibility(View.GONE);
			if (cases.items == null) {
				patientCaseBadhabitsGridView.setVisibility(View.GONE);
				patientCaseBadhabitsContent.setText("暂时没有描述不良习惯");
			} else {
				// 选中的不良习惯 gridview展示
				showPatientBadhabits(cases.items);
			}

			if (cases.solution == null) {// 往期治疗方案：内容
				patientCaseSolutionContent.setText("暂时没有描述往期治疗");
			} else {
				patientCaseSolutionContent.setText(cases.solution);
			}

			// 初始化listview的adapter
			semeiographyAdapter = new SemeiographyAdapter(getActivity(), cases.getCaseTraces(), currentCase);
			semeiographyListView.setAdapter(semeiographyAdapter);
			// The more-case strip gets the whole list, not just the selected case, so switching
			// cases rebuilds it with the same entries.
			moreCaseAdapter = new MoreCaseAdapter(getActivity(), patientCaseInfo.data.cases);
			moreCaseListView.setAdapter(moreCaseAdapter);
		}
	}

	private void showPatientBadhabits(List<PatientCaseInfo.Items> items) {
		// Collects each item's isShow flag in item order, so index i of isShow matches
		// items.get(i).
		List<Integer> isShow = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			isShow.add(items.get(i).isShow);
		}
		// 若有1的话添加不良习惯
		if (isShow.contains(1)) {
			List<String> badhabits = new ArrayList<String>();
			// Both lists are created once and shared by all flagged items, so option ids and
			// selected names from earlier items stay in them while later items are handled.
			List<Integer> hasOptionName = new ArrayList<Integer>();
			for (int i = 0; i < isShow.size(); i++) {
				// Only items flagged with 1 contribute; for each, every option id is recorded and
				// only options with isSelect true add their name.
				if (isShow.get(i) == 1) {// 留意
					for (int j = 0; j < items.get(i).options.size(); j++) {
						hasOptionName.add(items.get(i).options.get(j).optionId);
						if (items.get(i).options.get(j).isSelect == true) {
							badhabits.add(items.get(i).options.get(j).optionName);
						}
					}

					// 是否拥有optionId 0: k runs over this item's options, and the option's own name
					// leaves the selected habits.
					if (hasOptionName.contains(0)) {
						// Walks this item's options again; the last option whose id is 0 decides
						// the text shown in patientCaseBadhabitsContent.
						for (int k = 0; k < items.get(i).options.size(); k++) {
							if (items.get(i).options.get(k).optionId == 0) {
								if (items.get(i).options.size() > k)
									patientCaseBadhabitsContent.setText(items.get(i).options.get(k).optionName);
								if (badhabits != null)
									badhabits.remove(items.get(i).options.get(k).optionName);
							}
						}
					} else {
						// With no option id 0 recorded so far, the free-text area for this case is
						// hidden; showView resets it to visible before the next case.
						patientCaseBadhabitsContent.setVisibility(View.GONE);
					}
					// The grid is shown only when at least one selected name remains after
					// removing the id-0 option's name, e.g. two selected options where one has id
					// 0 leaves one name in the grid.
					if (badhabits != null && badhabits.size() > 0) {
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_activity_bad_habit_gridview, badhabits);
						patientCaseBadhabitsGridView.setVisibility(View.VISIBLE);
						patientCaseBadhabitsGridView.setAdapter(adapter);
					}
				}
			}
		} else {
			// No item flagged with 1 is treated the same as a case with no items at all.
			patientCaseBadhabitsGridView.setVisibility(View.GONE);
			patientCaseBadhabitsContent.setText("暂时没有描述不良习惯");
		}
	}

	@Override
	public void onClick(View v) {
		// fragment_patient_case_update and no_data_iv_send share one case below, so both open the
		// same confirmation dialog.
		switch (v.getId()) {
		case R.id.no_data_iv:
			initData();
			break;
		case R.id.fragment_patient_case_update:
		case R.id.no_data_iv_send:
			new DRDialog(getActivity(), "提示", "是否发送催促病案", new DRDialog.DRDialogOnclickListener() {
				@Override
				public void submit() {
					// TERMINAL and APP_VERSION_CODE are passed to the request as they stand.
					// On success the request is also stored locally.
					manager.requestCase(customerId, IDRApplication.APP_VERSION_CODE, Constants.TERMINAL, new IRequestListener() {
						@Override
						public void onSuccess(String result) {
							// Runs only after the server accepts the request; the raw response is
							// passed on because saveRequestCase reads the new message id from it.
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

				}
			}).show();
			break;
		case R.id.fragment_patient_case_detailedrecords:
			// Passes the current case's items and the customer id to the detail screen; needs
			// patientCaseInfo to be loaded.
			Intent intent = new Intent(getActivity(), DetailCaseActivity.class);
			intent.putExtra("items", patientCaseInfo.data.cases.get(currentCase).items);
			intent.putExtra("customerId", customerId);
			startActivity(intent);
			break;
		case R.id.add_case_iv:// 新增记录
			// Request code 0 with type ADDCASETRACE; onActivityResult tells add and update apart
			// by result code, not request code.
			Intent intent2 = new Intent(getActivity(), UpdateSemeiographyActivity.class);
			intent2.putExtra("ncaseId", patientCaseInfo.data.cases.get(currentCase).caseId);
			intent2.putExtra("type", Constants.ADDCASETRACE);
			startActivityForResult(intent2, 0);
			break;
		case R.id.show_more_case:
			showAnimation();// 查看更多记录
			// Toggles the strip and the flag together; the icon rotates another 45 degrees on
			// every tap.
			if (!isShowMoreCase) {
				moreCaseListView.setVisibility(View.VISIBLE);
			} else {
				moreCaseListView.setVisibility(View.GONE);
			}
			isShowMoreCase = !isShowMoreCase;
			break;
		}

	}

	private MessageRecordsDBService messageRecordsDBService;
	private MessagesDBService messagesDBService;

	/** 保存病案请求 */
	protected void saveRequestCase(String result) {
		// Both database services are created on first use with the application object and then
		// reused.
		if (messageRecordsDBService == null) {
			messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
		}
		if (messagesDBService == null) {
			messagesDBService = new MessagesDBService(IDRApplication.getInstance());
		}
		// The doctor id comes from SpUtils, with -1 when no value is stored; it keys both the
		// message and the message record.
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
			// The id comes from data.messageId in the response; if the JSON does not parse, the
			// message is not inserted, but the record update and broadcast below still run.
			int messageId = new JSONObject(result).getJSONObject("data").getInt("messageId");
			message.setId(messageId);
			message.setState(Constants.STATE_SEND_SUCCESS);
			messagesDBService.insert(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 插入或更新信息列表
		MessageRecords messageRecords = messageRecordsDBService.findById(MessageRecords.class, doctorId, customerId);
		// A missing record for this doctor and customer is created; an existing one only gets a
		// new time, last message and type.
		if (messageRecords == null) {
			messageRecords = new MessageRecords();
			messageRecords.setAvatar(customerAvatar);
			messageRecords.setDoctorId(doctorId);
			messageRecords.setTime(System.currentTimeMillis());
			messageRecords.setName(customerName);
			messageRecords.setCustomerId(customerId);
			// Starts from the new object's own unread count and adds one, so the request counts as
			// one unread message.
			messageRecords.setUnReadMessageCount((messageRecords.getUnReadMessageCount() + 1));
			messageRecords.setLastMessage("[催促病案]");
			messageRecords.setType("request_case");
			messageRecords.setLastUpdataTime(System.currentTimeMillis());
			messageRecordsDBService.insert(messageRecords);
		} else {
			// The existing record keeps its unread count and lastUpdataTime; only time, last
			// message and type change.
			messageRecords.setTime(System.currentTimeMillis());
			messageRecords.setLastMessage("[催促病案]");
			messageRecords.setType("request_case");
			messageRecordsDBService.update(messageRecords);
		}
		// 发送广播
		sendBroadcast(message);
		
	}

	// 发送广播
	private void sendBroadcast(Message message) {
		// Carries the customer id, the message id and the type "request_case" under the chat
		// action, taken from the Message built in saveRequestCase.
		Intent intent = new Intent();
		intent.setAction("cn.mivevex.customer.ACTION_CHAT");
		intent.putExtra("customerId", message.getCustomerId());
		intent.putExtra("messageId", message.getId());
		intent.putExtra("type", message.getType());
		getActivity().sendBroadcast(intent);
	}

	private void showAnimation() {
		// Each call rotates from 0 to the stored angle about the icon's centre in 1 ms;
		// setFillAfter keeps the end angle, so the icon turns in 45-degree steps.
		RotateAnimation ra = new RotateAnimation(0, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1);
		ra.setFillAfter(true);// 动画停留在结束状态
		moreCase.startAnimation(ra);
		// Grows without limit; only its value modulo 360 is visible.
		degrees = degrees + 45;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 新增
		if (resultCode == Constants.ADDCASETRACE) {
			// Result code ADDCASETRACE carries the new trace under "traces" and is merged locally.
			PatientCaseInfo.CaseTraces caseTraces = (PatientCaseInfo.CaseTraces) data.getExtras().getSerializable("traces");
			List<PatientCaseInfo.CaseTraces> caseTraceList = patientCaseInfo.data.cases.get(currentCase).getCaseTraces();
			if (caseTraceList == null) {
				caseTraceList = new ArrayList<PatientCaseInfo.CaseTraces>();
				caseTraceList.add(caseTraces);
			} else {
				// A new trace goes to the front of the list, e.g. traces [a, b] become [new, a,
				// b]; a null list becomes a one-item list stored back on the case.
				caseTraceList.add(0, caseTraces);
			}
			patientCaseInfo.data.cases.get(currentCase).setCaseTraces(caseTraceList);
			// 更新adapter里面的数据
			semeiographyAdapter = new SemeiographyAdapter(getActivity(), caseTraceList, 0);
			// The adapter is rebuilt with 0 as its last argument, whereas showView passes
			// currentCase.
			semeiographyListView.setAdapter(semeiographyAdapter);
		} else
		// 更新
		if (resultCode == Constants.UPDATECASETRACE) {
			// Result code UPDATECASETRACE carries the edited trace under "caseTraces" and its list
			// index under "position".
			PatientCaseInfo.CaseTraces caseTraces = (PatientCaseInfo.CaseTraces) data.getExtras().getSerializable("caseTraces");
			int position = data.getIntExtra("position", -1);

			// Only the content of the cached trace at that position is copied over, and the
			// existing adapter is told to redraw.
			PatientCaseInfo.CaseTraces temCaseTrace = patientCaseInfo.data.cases.get(currentCase).getCaseTraces().get(position);
			temCaseTrace.setContent(caseTraces.getContent());
			semeiographyAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Handles clicks for both the case strip and the trace list; the isMoreCase flag chosen in
	 * onViewCreated selects the branch.
	 */
	class OnMoreItemClick implements AdapterView.OnItemClickListener {

		private boolean isMoreCase;

		public OnMoreItemClick(boolean isMoreCase) {
			this.isMoreCase = isMoreCase;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicking the case already shown does nothing; another case re-renders the view,
			// scrolls to the top, hides the strip and rotates the icon, keeping isShowMoreCase in
			// step.
			if (isMoreCase) {// 不需要记录的编辑或者删除,当前选中case是否与点击的相等
				if (currentCase != position) {
					currentCase = position;
					showView(patientCaseInfo, currentCase);
					sv.scrollTo(0, 0);
					moreCaseListView.setVisibility(View.GONE);
					showAnimation();
					isShowMoreCase = false;
				}
			} else {
				// 点击已有记录之外的项时新增记录
				if (patientCaseInfo.data.cases.get(currentCase).getCaseTraces() == null || position > patientCaseInfo.data.cases.get(currentCase).getCaseTraces().size() - 1) {
					// A null trace list or a position past the last trace opens the add screen,
					// e.g. position 3 with 3 traces (last index 2).
					Intent intent = new Intent(getActivity(), UpdateSemeiographyActivity.class);
					intent.putExtra("ncaseId", patientCaseInfo.data.cases.get(currentCase).caseId);
					intent.putExtra("type", Constants.ADDCASETRACE);
					startActivityForResult(intent, 0);
				} else {
					long currentTime = System.currentTimeMillis();
					long oldTime = patientCaseInfo.data.cases.get(currentCase).getCaseTraces().get(position).getCreateTime();
					// 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms fits in an int; a trace created
					// more than that long ago cannot be edited.
					if (currentTime - oldTime > 1000 * 60 * 60 * 24 * 7) {// 超过7天不能再修改状态
						ToastUtils.show(getActivity(), "超过7天的记录不能修改");
					} else {
						Intent intent2 = new Intent(getActivity(), UpdateSemeiographyActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("caseTrace", patientCaseInfo.data.cases.get(currentCase).getCaseTraces().get(position));
						intent2.putExtra("type", Constants.UPDATECASETRACE);
						intent2.putExtra("position", position);
						intent2.putExtras(bundle);
						// Request code 1 with the trace, its type and its position; the position
						// is sent back with the result and picks the trace to update.
						startActivityForResult(intent2, 1);
					}
				}
			}
		}
	}

	/*
	 * 刷新数据，不显示提示框
	 */
	public void updateView() {
		// The view resets to the first case before the request finishes.
		currentCase=0;
		manager.getCaseListNoDialog(pageNO, pageSize, customerId, new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				noDataRl.setVisibility(View.GONE);
				sv.setVisibility(View.VISIBLE);
				if (gson == null) {
					gson = new Gson();
				}
				//先清空旧数据
				if(patientCaseInfo != null && patientCaseInfo.data.cases!=null){
					// The old list is cleared before the new response replaces patientCaseInfo.
					patientCaseInfo.data.cases.clear();
				}
				// Apart from the clearing above and no dialog, success and error are handled like
				// initData, except that moreCaseLl is not made visible again here.
				patientCaseInfo = gson.fromJson(result, PatientCaseInfo.class);
				
				if (patientCaseInfo.data.cases == null || patientCaseInfo.data.cases.size() == 0) {
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.no_data_write_case);
					noDataIvSend.setVisibility(View.VISIBLE);
					noDataIvSend.setBackgroundResource(R.drawable.no_data_write_case_send);
					noDataIv.setClickable(false);
					sv.setVisibility(View.GONE);
					moreCaseLl.setVisibility(View.GONE);
				} else {
					setCaseId(patientCaseInfo.data.cases.get(0).caseId);
					showView(patientCaseInfo, currentCase);
				}
			}

			@Override
			public boolean onError(String error) {
				noDataRl.setVisibility(View.VISIBLE);
				noDataIv.setBackgroundResource(R.drawable.load_error);
				noDataIvSend.setVisibility(View.GONE);
				noDataIv.setClickable(true);
				sv.setVisibility(View.GONE);
				moreCaseLl.setVisibility(View.GONE);
				return false;
			}
		});
	}
	
	
	/**
	 * True only after a load that returned at least one case.
	 */
	public boolean hasCase(){
		if (patientCaseInfo == null || patientCaseInfo.data.cases == null || patientCaseInfo.data.cases.size() == 0) {
			return false;
		}
		return true;
	}
}
