/*
 * Builds a prescription for the customer of the hosting DoctorInterrogationActivity and submits
 * it. On creation it loads the customer's service periods and picks one, then loads the drug-type
 * dictionary into two grids: one recommended type and a set of allowed types. Drugs arrive from
 * UpdateCaseActivity through onActivityResult, which also removes dictionary entries matching the
 * drugs' type codes. Saving checks the form, asks for confirmation and posts the solution. On
 * success it resets the form, sends the solution as a message, stores it in the local message
 * tables and broadcasts it. dictionaryList, its copy tempDictionaryList and the index-keyed
 * chooses map are shared by all of these steps.
 */
package cn.mivevex.doctor.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.AdvicesDrugTypeAdapter;
import cn.mivevex.doctor.adapter.ChoosesDrugTypeAdapter;
import cn.mivevex.doctor.adapter.HistoryCaseDetailAdapter;
import cn.mivevex.doctor.adapter.SelectServiceAdapter;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.dialog.NoKeyBoardDatePickerDialog;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DictionaryInfo;
import cn.mivevex.doctor.mode.DrugsInfo;
import cn.mivevex.doctor.mode.HistoryCaseInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.mode.SelectServiceTimeInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HistoryCaseActivity;
import cn.mivevex.doctor.view.UpdateCaseActivity;
import cn.mivevex.doctor.view.widget.InnerGridView;
import cn.mivevex.doctor.view.widget.InnerListView;
import cn.mivevex.doctor.view.widget.ScrollEditText;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处方Fragment
 */
public class DoctorPrescribeFragment extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	/** 当前服务 */
	@ViewInject(R.id.service_name)
	private TextView serviceName;
	
	/** 当前服务时间 */
	@ViewInject(R.id.service_time)
	private TextView serviceTime;
	
	/** 选择下次复诊时间 */ 
	@ViewInject(R.id.prescribe_further_time)
	private TextView prescribeFurtherTime;
	
	/** 用药注意 */
	@ViewInject(R.id.prescribe_pharmacy_careful)
	private ScrollEditText pharmacyCareful;
	
	 /** 医嘱 */
	@ViewInject(R.id.prescribe_doctor_advice)
	private ScrollEditText doctorAdvice;
	
	/**
	 * Shows the summed drug amounts in grams. It is hidden after a successful save and shown again
	 * by compareDrugTotalWeight.
	 */
	@ViewInject(R.id.drug_total_weight_tv)
	private TextView drugTotalWeightTv;
	
	/**
	 * Lists the drugs returned from the editor screen through historyCaseDetailAdapter.
	 */
	@ViewInject(R.id.case_detail_lv)
	private InnerListView caseDetailListView;
	
	/**
	 * Shown in place of sv when there are no service periods or the load failed.
	 */
	@ViewInject(R.id.no_data_rl)
	private RelativeLayout noDataRl;
	
	/**
	 * Clickable only after a load error, and a tap runs initData again. In the empty-list case it
	 * is not clickable.
	 */
	@ViewInject(R.id.no_data_iv)
	private ImageView noDataIv;
	
	@ViewInject(R.id.sv)
	private ScrollView sv;
	
	/** 保存病例 */
	@ViewInject(R.id.save_case)
	private Button saveCase;
	
	/** 修改处方 */
	@ViewInject(R.id.update_prescribe)
	private Button updatePrescribe;
	
	/**
	 * Single-choice grid for the recommended drug type; its position is kept in
	 * currentAdvicesDrugType.
	 */
	@ViewInject(R.id.drug_type_gv_advices)
	private InnerGridView advicesDrugType;
	
	/**
	 * Multi-choice grid for allowed drug types; its checked state is mirrored in chooses by
	 * position.
	 */
	@ViewInject(R.id.drug_type_gv_chooses)
	private InnerGridView choosesDrugType;
	
	/**
	 * A layout row, not a list: tapping it opens the popup of service periods.
	 */
	@ViewInject(R.id.service_content_rl)
	private RelativeLayout serviceCountListView;
	
	
	/**
	 * -1 means no recommended type is chosen. saveCase stops while it is -1, and every reset of
	 * the dictionary sets it back to -1 because positions may have shifted.
	 */
	private int currentAdvicesDrugType = -1;
	
	/**
	 * Both are rebuilt on each tap of the service row.
	 */
	private ListView mListView;
	private PopupWindow pw;
	
	/**
	 * Index into serviceTimes of the chosen period, whose serviceMirrorId is sent with the
	 * solution. It stays 0 if no period matched in initCurrentService.
	 */
	private int current;
	/**
	 * Tags that tell DoctorOnItemClickListener which list raised the click.
	 */
	private final int SELECTSERVICE = 1;
	private final int ADVICESDRUGTYPE = 2;
	private final int CHOOSESDRUGTYPE = 3;
	
	/**
	 * Last picked date in Calendar form, with a 0-based month. A year of 0 means nothing has been
	 * picked, so the picker opens on today; a successful save sets year back to 0.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	
	/**
	 * A single page of up to 1000 periods is requested, with no further paging.
	 */
	private int pageNO = 1;
	private int pageSize = 1000;
	
	private List<SelectServiceTimeInfo.ServiceTimes> serviceTimes;
	private Gson gson;
	private SelectServiceTimeInfo serviceTimeInfo;
	private SelectServiceAdapter adapter;
	private DictionaryInfo drugTypeInfo;
	
	private AdvicesDrugTypeAdapter drugTypeAdapter;
	private ChoosesDrugTypeAdapter choosesDrugTypeAdaper;
	
	private ArrayList<HistoryCaseInfo.Drugs> drugs;
	private DoctorInterrogationManager manager;
	private HistoryCaseDetailAdapter historyCaseDetailAdapter;
	private DrugsInfo drugInfo;
	
	/**
	 * dnextConsultationTime holds the millis of local midnight on the picked follow-up day, and it
	 * stays null until onDateSet runs.
	 */
	private Long currentTime;
	private Long dnextConsultationTime;
	
	/**
	 * Built in saveCase, sent by addSolution, and cleared on cancel or after success.
	 */
	private String supportDrugType = "";
	private String recommendDrugType = "";
	
	/** 发送方案记录后广播action */
	private static final String ACTION_CHAT = "cn.mivevex.customer.ACTION_CHAT";
	/**
	 * Created lazily in saveSolutionMessage.
	 */
	private MessagesDBService messagesDBService;
	private int customerId;
	private String customerName;
	private String customerAvatar;
	
	private MessageRecordsDBService messageRecordsDBService;
	/**
	 * Passed to UpdateCaseActivity and replaced by whatever it returns; this class itself only
	 * clears it.
	 */
	private ArrayList<Integer> selectored;
	/**
	 * Key is an index into dictionaryList and value is whether that type is allowed. It is rebuilt
	 * all true whenever dictionaryList is loaded, restored or filtered, so its size matches the
	 * list.
	 */
	private Map<Integer, Boolean> chooses = new HashMap<Integer, Boolean>();
	private List<DictionaryInfo.DictionaryList> dictionaryList;
	private String remarkName;
	private UserManager userManager;
	/**
	 * Copy of the dictionary as loaded, used to restore dictionaryList before each filtering and
	 * after a save.
	 */
	private List<DictionaryInfo.DictionaryList> tempDictionaryList;
	/**
	 * Reused buffer of id and amount pairs that is serialized to JSON on submit.
	 */
	private List<DrugsInfo> drugInfoList = new ArrayList<DrugsInfo>();
	
	@Override
	public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_doctor_prescribe, null);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The casts require the host to be DoctorInterrogationActivity; any other host throws
		// ClassCastException here.
		customerId = ((DoctorInterrogationActivity) getActivity()).getCustomerId();
		customerName = ((DoctorInterrogationActivity) getActivity()).getCustomerName();
		customerAvatar = ((DoctorInterrogationActivity) getActivity()).getCustomerAvatar();
		manager = new DoctorInterrogationManager(getActivity());
		
		/** 选择下次复诊时间*/
		prescribeFurtherTime.setOnClickListener(this);
		
		/** 修改病例 */
		updatePrescribe.setOnClickListener(this);
		
		/** 选择当前服务 */
		serviceCountListView.setOnClickListener(this);
		
		noDataIv.setOnClickListener(this);
		
		/** 保存 */
		saveCase.setOnClickListener(this);
		
		// Both grids share one listener class, and its constructor argument chooses the branch.
		advicesDrugType.setOnItemClickListener(new DoctorOnItemClickListener(ADVICESDRUGTYPE));
		choosesDrugType.setOnItemClickListener(new DoctorOnItemClickListener(CHOOSESDRUGTYPE));
		
		// Starts empty; onActivityResult fills it.
		historyCaseDetailAdapter = new HistoryCaseDetailAdapter(getActivity(), null);
		caseDetailListView.setAdapter(historyCaseDetailAdapter);
		
		// The dictionary load is chained only after a non-empty service list arrives.
		initData();
	}

	/**
	 * Requests the customer's service periods. A non-empty list chooses the current period and
	 * then loads drug types. An empty list shows the no-data image with retry disabled. An error
	 * shows the error image with retry enabled.
	 */
	public void initData() {
		manager.getServiceTimes(pageNO, pageSize, customerId, new IRequestListener() {
			
			@Override
			public void onSuccess(String result) {
				if(gson == null) {
					gson = new Gson();
				}
				
				// Content is shown first and hidden again below if the list turns out empty.
				noDataRl.setVisibility(View.GONE);
				sv.setVisibility(View.VISIBLE);
				
				serviceTimeInfo = gson.fromJson(result, SelectServiceTimeInfo.class);
				serviceTimes = serviceTimeInfo.data.serviceTimes;
				if(serviceTimeInfo.data.serviceTimes == null || serviceTimeInfo.data.serviceTimes.size() == 0) {
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.no_data_case);
					noDataIv.setClickable(false);
					sv.setVisibility(View.GONE);
				} else {
					initCurrentService(serviceTimes);
					initDrugType();
				}
			}

			@Override
			public boolean onError(String error) {
				noDataRl.setVisibility(View.VISIBLE);
				noDataIv.setBackgroundResource(R.drawable.load_error);
				noDataIv.setClickable(true);
				sv.setVisibility(View.GONE);
				return false;
			}
		});
	}

	/**
	 * Loads the DRUG_TYPE dictionary, keeps a copy, attaches both grids and marks every type
	 * allowed.
	 */
	protected void initDrugType() {
		if(userManager == null) {
			userManager = new UserManager(getActivity());
		}
		userManager.getDictionary("DRUG_TYPE", new IRequestListener() {
			
			@Override
			public void onSuccess(String result) {
				if(gson == null) {
					gson = new Gson();
				}
				
				drugTypeInfo = gson.fromJson(result, DictionaryInfo.class);
				dictionaryList = drugTypeInfo.data.dictionaryList;
				// A reply without a list counts as an empty one, which later resets can refill.
				if(dictionaryList == null) {
					dictionaryList = new ArrayList<DictionaryInfo.DictionaryList>();
				}
				// Copied element by element so that later removals from dictionaryList leave the
				// copy intact.
				tempDictionaryList = new ArrayList<DictionaryInfo.DictionaryList>();
				for (int i = 0; i < dictionaryList.size(); i++) {
					tempDictionaryList.add(dictionaryList.get(i));
				}
				
				if(dictionaryList == null || dictionaryList.size() == 0) {
					return;
				} else {
					// Adapters are built only on the first load; a later load reuses them.
					if(drugTypeAdapter == null) {
						drugTypeAdapter = new AdvicesDrugTypeAdapter(getActivity(), dictionaryList);
					}
					advicesDrugType.setAdapter(drugTypeAdapter);
					
					for (int i = 0; i < dictionaryList.size(); i++) {
						chooses.put(i, true);
					}
					
					if(choosesDrugTypeAdaper == null) {
						choosesDrugTypeAdaper = new ChoosesDrugTypeAdapter(getActivity(), dictionaryList);
					}
					choosesDrugType.setAdapter(choosesDrugTypeAdaper);
					
				}
			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}

	/**
	 * Scans the periods in list order and stops at the first one that is either running now
	 * (strictly between start and end) or already over. That index becomes current, and its name
	 * and range are shown. For example, with now at 100 and periods (200,300), (50,150), (10,40),
	 * the first fails both tests and the second is running, so current becomes 1. If every period
	 * lies in the future, neither the labels nor current change.
	 */
	private void initCurrentService(List<SelectServiceTimeInfo.ServiceTimes> serviceTimes2) {
		/** 获取当前服务时间 */
		currentTime = System.currentTimeMillis();
		
		for (int i = 0; i < serviceTimes2.size(); i++) {
			if(currentTime > serviceTimes2.get(i).startTime && currentTime <serviceTimes2.get(i).endTime) {
				serviceName.setText(serviceTimes2.get(i).name);
				serviceTime.setText(TimeUtil.time(serviceTimes2.get(i).startTime) + "-" + TimeUtil.time(serviceTimes2.get(i).endTime));
				current = i;
				break;
			} else if(currentTime > serviceTimes2.get(i).endTime) {
				serviceName.setText(serviceTimes2.get(i).name);
				serviceTime.setText(TimeUtil.time(serviceTimes2.get(i).startTime) + "-" + TimeUtil.time(serviceTimes2.get(i).endTime));
				current = i;
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_data_iv:
			initData();
			break;
		case R.id.service_content_rl:
			// The list view is rebuilt first because showNumberListDialog wraps mListView.
			initListView();
			showNumberListDialog();
			break;
		case R.id.update_prescribe:
			// The editor gets the current drugs and selections. Its reply reaches
			// onActivityResult, which acts on any non-null data whatever the codes.
			Intent intent = new Intent(getActivity(), UpdateCaseActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("drugs", drugs);
			bundle.putSerializable("selectored", selectored);
			intent.putExtras(bundle);
			intent.putExtra("customerName", customerName);
			// The remark name is read at click time, so the latest value from the activity is
			// passed.
			remarkName = ((DoctorInterrogationActivity)getActivity()).getRemarkName();
			intent.putExtra("remarkName", remarkName);
			startActivityForResult(intent, 0);
			break;
		case R.id.prescribe_further_time:
			selectFurtherTime();
			break;
		case R.id.save_case:
			saveCase();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in this order: drugs present, follow-up date text, recommended type, at least one
	 * allowed type, medication notes, advice, and a date not before now. The first failure shows a
	 * toast and stops. Because the date is stored as midnight, picking today fails the last check.
	 */
	private void saveCase() {
		if(drugs == null || drugs.size() == 0) {
			ToastUtils.show(getActivity(), "请添加药方方案");
		} else if(StringUtils.isEmpty(prescribeFurtherTime.getText().toString())) {
			ToastUtils.show(getActivity(), "请添加复诊时间");
		} else {
			if(currentAdvicesDrugType != -1) {
				// The recommended code is looked up by position in the current, possibly filtered,
				// dictionaryList.
				recommendDrugType = dictionaryList.get(currentAdvicesDrugType).code;
			} else {
				ToastUtils.show(getActivity(), "请添加推荐药状");
				return;
			}
			supportDrugType = "";
			// Keys of chooses are indices into dictionaryList. With codes A, B, C all checked this
			// builds "A;B;C"; the last checked code gets no trailing separator.
			for (int i = 0; i < chooses.size(); i++) {
				if(chooses.get(i)) {
					if(i < (chooses.size() -1)) {
						supportDrugType += dictionaryList.get(i).code + ";";
					} else {
						supportDrugType += dictionaryList.get(i).code;
					}
				}
			}
			// A separator is left behind when the last index is unchecked. For example, with A and
			// B checked and C not, the loop yields "A;B;", which is trimmed here to "A;B".
			if(supportDrugType.endsWith(";")) {
				supportDrugType = supportDrugType.substring(0, supportDrugType.length() - 1);
			}
			if(StringUtils.isEmpty(supportDrugType)) {
				ToastUtils.show(getActivity(), "请添加可选的药状");
				return;
			} else if(StringUtils.isEmpty(pharmacyCareful.getText().toString())) {
				ToastUtils.show(getActivity(), "请添加用药注意");
				return;
			} else if(StringUtils.isEmpty(doctorAdvice.getText().toString())) {
				ToastUtils.show(getActivity(), "请添医嘱");
				return;
			}else if(dnextConsultationTime < System.currentTimeMillis()) {
				ToastUtils.show(getActivity(), "复诊时间必须大于当前时间");
				return;
			}
			showDialog();
		}
	}

	/**
	 * 显示dialog是否发送
	 */
	protected void showDialog() {
		// On submit, the dialog builds the drug payload and posts the solution. On cancel it
		// clears the two type strings, which saveCase rebuilds next time.
		DRDialog dialog = new DRDialog(getActivity(), "提示", "是否保存并发送方案", new DRDialog.DRDialogOnclickListener() {
			@Override
			public void submit() {
				// Cleared first so repeated submits do not pile up earlier entries.
				drugInfoList.clear();
				for (int i = 0; i < drugs.size(); i++) {
					drugInfo = new DrugsInfo(drugs.get(i).getDrugId(), drugs.get(i).getAmount());
					drugInfoList.add(drugInfo);
				}
				
				if(gson == null) {
					gson = new Gson();
				}
				String json = gson.toJson(drugInfoList);
				
				// Sends the chosen period's serviceMirrorId together with the follow-up time, both
				// texts and both type strings.
				manager.addSolution(serviceTimes.get(current).serviceMirrorId, customerId, json, 
						dnextConsultationTime, pharmacyCareful.getText().toString(), 
						doctorAdvice.getText().toString(), recommendDrugType, supportDrugType, new IRequestListener() {
					
					@Override
					public void onSuccess(String result) {
						
						// The history screen is opened before the form is reset.
						Intent intent = new Intent(getActivity(), HistoryCaseActivity.class);
						intent.putExtra("customerId", customerId);
						startActivity(intent);
						
						historyCaseDetailAdapter.clear();
						drugs.clear();
						selectored.clear();
						drugInfoList.clear();
						prescribeFurtherTime.setText("");
						pharmacyCareful.setText("");
						doctorAdvice.setText("");
						drugTotalWeightTv.setText("总计 ： 0 g");
						drugTotalWeightTv.setVisibility(View.GONE);
						recommendDrugType = "";
						supportDrugType = "";
						// Resetting year makes the next picker open on today.
						year = 0;
						sv.scrollTo(0, 0);
						
						// Restores the entries that onActivityResult removed for the submitted
						// drugs.
						if(tempDictionaryList != null) {
							dictionaryList.clear();
							for (int i = 0; i < tempDictionaryList.size(); i++) {
								dictionaryList.add(tempDictionaryList.get(i));
							}
						}
						
						// chooses is rebuilt to the restored size with all types allowed, and the
						// recommended choice is cleared.
						chooses.clear();
						for (int i = 0; i < dictionaryList.size(); i++) {
							chooses.put(i, true);
						}
						if(drugTypeAdapter != null) {
							currentAdvicesDrugType = -1;
							drugTypeAdapter.checkDrugType(currentAdvicesDrugType);
						}
						if(choosesDrugTypeAdaper != null) {
							choosesDrugTypeAdaper.refreshState();
						}
						
						try {
							// Reads data.solutionId from the reply. If parsing fails, the trace is
							// printed and no message is sent.
							int solutionId = new JSONObject(result).getJSONObject("data").getInt("solutionId");
							sendSoluton(solutionId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public boolean onError(String error) {
						return false;
					}
				});
			}

			@Override
			public void cancel() {
				recommendDrugType = "";
				supportDrugType = "";
			}
		});
		dialog.show();
	}

	/**
	 * Sends the saved solution to the customer with the app version and terminal, and records it
	 * locally on success.
	 */
	private void sendSoluton(int solutionId) {
		manager.sendSolution(customerId, solutionId, IDRApplication.APP_VERSION_CODE, Constants.TERMINAL, new IRequestListener() {
			
			@Override
			public void onSuccess(String result) {
				saveSolutionMessage(result);
			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}

	/**
	 * 发送方案记录
	 */
	protected void saveSolutionMessage(String result) {
		if(messageRecordsDBService == null) {
			messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
		}
		
		if(messagesDBService == null) {
			messagesDBService = new MessagesDBService(IDRApplication.getInstance());
		}
		
		// The doctor id comes from preferences and is -1 if absent.
		int doctorId = SpUtils.getInt(getActivity(), "doctorid", -1);
		
		//保存MESSAGEs
		Message message = new Message();
		
		message.setDoctorId(doctorId);
		message.setCustomerId(customerId);
		message.setCustomerName(customerName);
		message.setCustomerAvatar(customerAvatar);
		message.setRecordContent("[" + "方案" + "]");
		message.setTime(System.currentTimeMillis());
		message.setSendDirection(Constants.DOCTOR_SEND);
		message.setType("solution"); 
		message.setDeviceType(Constants.TERMINAL);
		message.setVersionCode(IDRApplication.APP_VERSION_CODE);
		
		try {
			int messageId = new JSONObject(result).getJSONObject("data").getInt("messageId");
			message.setId(messageId);
			message.setState(Constants.STATE_SEND_SUCCESS);
			messagesDBService.insert(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//保存MESSAGERECORDS
		MessageRecords messageRecords = messageRecordsDBService.findById(MessageRecords.class, doctorId, customerId);
		
		// A new conversation record gets its unread count raised by one from its initial value. An
		// existing record only has its time, last message and type updated.
		if(messageRecords == null) {
			MessageRecords messageRecords1 = new MessageRecords();	
			messageRecords1.setAvatar(customerAvatar);
			messageRecords1.setDoctorId(doctorId);
			messageRecords1.setTime(System.currentTimeMillis());
			messageRecords1.setName(customerName);
			messageRecords1.setCustomerId(customerId);
			messageRecords1.setUnReadMessageCount(messageRecords1.getUnReadMessageCount() + 1);	
			messageRecords1.setLastMessage("[" + "方案" + "]");
			messageRecords1.setType("solution");
			messageRecords1.setLastUpdataTime(System.currentTimeMillis());
			messageRecordsDBService.insert(messageRecords1);
		} else {
			messageRecords.setTime(System.currentTimeMillis());
			messageRecords.setLastMessage("[" + "方案" + "]");
			messageRecords.setType("solution");
			messageRecordsDBService.update(messageRecords);
		}
		
		sendBroadcast(message);
	}

	/**
	 * Sends ACTION_CHAT with the customer id, message id and type to any receiver registered for
	 * it.
	 */
	private void sendBroadcast(Message message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CHAT);
		intent.putExtra("customerId", message.getCustomerId());
		intent.putExtra("messageId", message.getId());
		intent.putExtra("type", message.getType());
		getActivity().sendBroadcast(intent);
	}

	/**
	 * 选择服务时间
	 */
	private void showNumberListDialog() {
		// The popup is full screen width, wraps the list height and is anchored 3 pixels below the
		// service row. The background drawable together with outside-touchable and focusable lets
		// outside touches and the back key close it.
		pw = new PopupWindow(mListView);
		pw.setWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(true);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.showAsDropDown(serviceCountListView, 0, 3);
	}

	/**
	 * 初始化ListView显示
	 */
	private void initListView() {
		mListView = new ListView(getActivity());
		mListView.setBackgroundResource(R.drawable.listview_background);
		mListView.setOnItemClickListener(new DoctorOnItemClickListener(SELECTSERVICE));
		// The adapter is created once with the period list and index from that moment; later picks
		// update it through setCurrent.
		if(adapter == null) {
			adapter = new SelectServiceAdapter(getActivity(), serviceTimes, current);
		}
		mListView.setPadding(0, 0, 0, 3);
		mListView.setAdapter(adapter);
	}
	
	/**
	 * 选择下次复诊时间
	 */
	private void selectFurtherTime() {
		// The picker opens on the last picked date, or on today if none was picked. The title adds
		// 1 to the month because Calendar months are 0-based.
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        Date mydate = new Date();
        if(year == 0) {
        	mycalendar.setTime(mydate);
    		year = mycalendar.get(Calendar.YEAR);
    		month = mycalendar.get(Calendar.MONTH);
    		day = mycalendar.get(Calendar.DAY_OF_MONTH);
        }
		
		NoKeyBoardDatePickerDialog datePicker = new NoKeyBoardDatePickerDialog(getActivity(), this, year, month, day);
		datePicker.setTitle((month+1) + "月" + day + "日");
		datePicker.show();
	}
	
	/**
	 *  获取日期选择后时间
	 */
	@Override
	public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
		 prescribeFurtherTime.setText(year +"年"+ (monthOfYear+1) +"月" + dayOfMonth + "日");
		 this.year = year;
		 this.month = monthOfYear;
		 this.day = dayOfMonth;
		 // The Date constructor takes the year minus 1900 and a 0-based month, giving local
		 // midnight of the picked day.
		 Date date = new Date(year-1900, monthOfYear, dayOfMonth);
		 dnextConsultationTime = date.getTime();
	}

	/**
	 * 服务及药状选择的条目点击监听器
	 */
	class DoctorOnItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * One of SELECTSERVICE, ADVICESDRUGTYPE or CHOOSESDRUGTYPE.
		 */
		private int type;

		public DoctorOnItemClickListener(int type) {
			this.type = type;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (type) {
			case SELECTSERVICE:
				// A popup pick moves the highlight, updates current and the labels, then closes
				// the popup.
				adapter.setCurrent(position);
				current = position;
				serviceName.setText(serviceTimes.get(position).name);
				serviceTime.setText(TimeUtil.time(serviceTimes.get(position).startTime) + "-" + TimeUtil.time(serviceTimes.get(position).endTime));		 
				pw.dismiss();
				break;
			case ADVICESDRUGTYPE :
				// Choosing a recommended type also makes it allowed: if its flag is false, the
				// allowed grid toggles it and the flag flips to true. Tapping the type that is
				// already recommended does nothing.
				if(currentAdvicesDrugType != position) {
					drugTypeAdapter.checkDrugType(position);
					currentAdvicesDrugType = position;
					if(!chooses.get(position)) {
						choosesDrugTypeAdaper.checkDrugType(position);
						chooses.put(position, !chooses.get(position));
					}
				}
				break;
			case CHOOSESDRUGTYPE :
				// Taps on the recommended type are ignored here, so it cannot be unchecked from
				// the allowed grid.
				if(currentAdvicesDrugType != position) {
					chooses.put(position, !chooses.get(position)?true:false);
					choosesDrugTypeAdaper.checkDrugType(position);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without data, for example when the editor closes without a result, nothing changes.
		if(data == null) {
			return;
		} else {
			// The full list is restored before filtering, so types removed for an earlier drug set
			// come back.
			if(tempDictionaryList != null) {
				dictionaryList.clear();
				for (int i = 0; i < tempDictionaryList.size(); i++) {
					dictionaryList.add(tempDictionaryList.get(i));
				}
			}
			
			drugs = (ArrayList<HistoryCaseInfo.Drugs>) data.getExtras().getSerializable("drugs");
			selectored = (ArrayList<Integer>) data.getExtras().getSerializable("selectored");
			historyCaseDetailAdapter.refresh(drugs);
			compareDrugTotalWeight(drugs, drugTotalWeightTv);
			for (int i = 0; i < drugs.size(); i++) {
				/** 过滤掉已经选择的不推荐药状 */
				String drugTypeCode = drugs.get(i).getDrugTypeCode();
				if(!StringUtils.isEmpty(drugTypeCode)) {
					// A drug's type code may hold several codes separated by ';'. Each matching
					// dictionary entry is removed, so those types can be neither recommended nor
					// allowed.
					String[] noChoosedrugType = drugTypeCode.split(";");
					for (int j = 0; j < noChoosedrugType.length; j++) {
						for (int k = 0; k < dictionaryList.size(); k++) {
							if(dictionaryList.get(k).code.equals(noChoosedrugType[j])) {
								dictionaryList.remove(k);
							}
						}
					}
				}
			}
			
			// chooses is rebuilt to the new size with all types allowed, and the recommended
			// choice is cleared because positions have shifted.
			chooses.clear();
			for (int i = 0; i < dictionaryList.size(); i++) {
				chooses.put(i, true);
			}
			if(drugTypeAdapter != null) {
				currentAdvicesDrugType = -1;
				drugTypeAdapter.checkDrugType(currentAdvicesDrugType);
			}
			if(choosesDrugTypeAdaper != null) {
				choosesDrugTypeAdaper.refreshState();
			}
		}
	}

	/**
	 * 计算病例重量，并显示控制显隐
	 * @param drugList
	 * @param drugTotalWeightTv
	 */
	private void compareDrugTotalWeight(List<HistoryCaseInfo.Drugs> drugList, TextView drugTotalWeightTv) {
		// Sums each drug's amount as a double, so amounts 10 and 15 show "25.0 g", and an empty
		// list shows "0.0 g". The label is made visible if it was hidden.
		if(drugTotalWeightTv.getVisibility() == View.GONE) {
			drugTotalWeightTv.setVisibility(View.VISIBLE);
		}
		double totalWeight = 0;
		for (int i = 0; i < drugList.size(); i++) {
			totalWeight = totalWeight + drugList.get(i).getAmount();
		}
		drugTotalWeightTv.setText("总计 ： " + totalWeight + " g");
	}
	
	/**
	 * True when either text field is non-empty or at least one drug is present; && binds tighter
	 * than ||.
	 */
	public boolean hasCase() {
		return !StringUtils.isEmpty(pharmacyCareful.getText().toString()) ||
		!StringUtils.isEmpty(doctorAdvice.getText().toString()) ||
		drugs != null && drugs.size() > 0;
	}
}
