/*
 * Shows a consultation screen for one patient with three tabs (chat, case and prescription), each
 * a fragment in one shared container. Only one fragment is visible at a time. The screen first
 * logs in again with stored credentials. Only after that succeeds does it register the chat
 * receiver, build the fragments and read the patient extras from the launching intent.
 * currentButton records the active tab, so a tap on the tab already shown does nothing. Leaving by
 * the back icon or the back key asks for confirmation when the prescription pane reports a case in
 * progress.
 */
package cn.mivevex.doctor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.fragment.DoctorCaseFragment;
import cn.mivevex.doctor.fragment.DoctorChatFragment;
import cn.mivevex.doctor.fragment.DoctorPrescribeFragment;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.utils.MivevexEncrypt;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class DoctorInterrogationActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(R.id.doctor_chat_pager_rl)
	private RelativeLayout chatButton;
	@ViewInject(R.id.doctor_chat_pager)
	private TextView chatTv;
	@ViewInject(R.id.doctor_chat_pager_line)
	private View chatLine;
	@ViewInject(R.id.doctor_case_rl)
	private RelativeLayout caseButton;
	@ViewInject(R.id.doctor_case)
	private TextView caseTv;
	@ViewInject(R.id.doctor_case_line)
	private View caseLine;
	@ViewInject(R.id.doctor_prescribe_rl)
	private RelativeLayout prescribeButton;
	@ViewInject(R.id.doctor_prescribe)
	private TextView prescribeTv;
	@ViewInject(R.id.doctor_prescribe_line)
	private View prescribeLine;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView patientName;
	@ViewInject(R.id.save)
	private TextView openHistoryCase;
	/**
	 * The tab last selected, compared by reference in onClick and showCaseFrament. initView starts
	 * it at chatButton.
	 */
	private RelativeLayout currentButton;
	
	/**
	 * Holds -1 when the intent carries no "customerId". In that case initData leaves the title
	 * unchanged, and the receiver matches only broadcasts whose id is also -1. Before initData
	 * runs the value is 0.
	 */
	private int customerId;
	private String customerName;
	private String customerAvatar;
	private String remarkName;
	
	private DoctorChatFragment doctorChatFragment;
	private DoctorPrescribeFragment doctorPrescribeFragment;
	private DoctorCaseFragment doctorCaseFragment;
	
	private ChatBroadcastReceiver receiver;
	
	/**
	 * Each tab switch assigns a new transaction here, because a FragmentTransaction can be
	 * committed only once.
	 */
	private FragmentTransaction beginTransaction;
	
	
	@Override
	protected int initLayout() {
		return R.layout.activity_docotr_interrogation;
	}

	@Override
	protected void initLogin() {
		// The stored password is encrypted with the stored token before it is sent. Both values
		// default to "" when nothing has been saved.
		String password = SpUtils.getString(DoctorInterrogationActivity.this, "password","");
		String token = SpUtils.getString(DoctorInterrogationActivity.this, "token", "");
		String encryptPwd = MivevexEncrypt.encrypt(password,token);
		UserManager userManager = new UserManager(DoctorInterrogationActivity.this);
		// initView and initData run only from onSuccess, so the fragments, the receiver and the
		// title exist only after a successful login. onError returns false and builds nothing.
		userManager.login(SpUtils.getString(DoctorInterrogationActivity.this, "username",""), encryptPwd, true, new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				IDRApplication.getInstance().setLogin(true);
				Gson gson = new Gson();
				DoctorInfo doctorInfo = gson.fromJson(result, DoctorInfo.class);
				IDRApplication.getInstance().setDoctor(doctorInfo);
								
				// The new token is read from data.token.token. Any parse failure is swallowed, so
				// the screen still builds and the old token stays in use.
				try {
					JSONObject object = new JSONObject(result);
					JSONObject data = object.getJSONObject("data");
					JSONObject jsonObject= data.getJSONObject("token");
					String token = jsonObject.getString("token");
					// Only a non-empty token is stored, both in preferences and in the application
					// object.
					if(!"".equals(token)&&token.length()>0){
						SpUtils.putString(DoctorInterrogationActivity.this, "token", token);
						IDRApplication.getInstance().setToken(token);
					}
				} catch (Exception e) {}
				
				// initView must run first: it creates the fragments and the receiver that the rest
				// of the screen uses. initData only reads the intent extras and sets the title.
				initView();
				initData();
				
			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});	

	}

	@Override
	protected void initView() {
		//注册广播接收器
		receiver = new ChatBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.mivevex.customer.ACTION_CHAT");
		// Paired with the unregister in onDestroy, which is guarded because this line may never
		// run.
		registerReceiver(receiver, filter);
		
		//显示方案历史
		openHistoryCase.setVisibility(View.VISIBLE);
		openHistoryCase.setText("历史方案");
		
		currentButton = chatButton;
		chatButton.setOnClickListener(this);
		caseButton.setOnClickListener(this);
		prescribeButton.setOnClickListener(this);
		openHistoryCase.setOnClickListener(this);
		back.setOnClickListener(this);
		doctorChatFragment = new DoctorChatFragment();
		doctorCaseFragment = new DoctorCaseFragment();
		doctorPrescribeFragment = new DoctorPrescribeFragment();
		// All three fragments are added once, in a single transaction, with only chat shown. Later
		// tab switches only change which fragment is visible, so each fragment keeps its state
		// between switches.
		beginTransaction = getSupportFragmentManager().beginTransaction();
		beginTransaction.add(R.id.interrogation_fl, doctorChatFragment);
		beginTransaction.add(R.id.interrogation_fl, doctorCaseFragment);
		beginTransaction.add(R.id.interrogation_fl, doctorPrescribeFragment);
		beginTransaction.show(doctorChatFragment);
		beginTransaction.hide(doctorCaseFragment);
		beginTransaction.hide(doctorPrescribeFragment);
		beginTransaction.commit();
	}

	@Override
	protected void initData() {
		// The title prefers the remark name. For example, remarkName "A" with name "B" shows "A",
		// while an empty or null remarkName shows "B".
		this.customerId = getIntent().getIntExtra("customerId", -1);
		this.customerName = getIntent().getStringExtra("name");
		this.customerAvatar = getIntent().getStringExtra("avatar");
		this.remarkName = getIntent().getStringExtra("remarkName");
		
		if(customerId != -1){
			if(!StringUtils.isEmpty(remarkName)){
				patientName.setText(remarkName);
			}else{
				patientName.setText(customerName);
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The receiver is registered in initView, which a failed login never reaches.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab branch colours its own label and underline with expand_textview_button and
		// resets the other two to expand_textview and transparent. It then shows its fragment and
		// hides the other two.
		switch (v.getId()) {
		case R.id.doctor_chat_pager_rl:
			if(currentButton!=chatButton){
				currentButton = chatButton;
				chatTv.setTextColor(getResources().getColor(R.color.expand_textview_button));
				chatLine.setBackgroundResource(R.color.expand_textview_button);
				caseTv.setTextColor(getResources().getColor(R.color.expand_textview));
				caseLine.setBackgroundResource(android.R.color.transparent);
				prescribeTv.setTextColor(getResources().getColor(R.color.expand_textview));
				prescribeLine.setBackgroundResource(android.R.color.transparent);
				beginTransaction = getSupportFragmentManager().beginTransaction();
				beginTransaction.show(doctorChatFragment);
				beginTransaction.hide(doctorCaseFragment);
				beginTransaction.hide(doctorPrescribeFragment);
				beginTransaction.commit();
			}
			break;
		case R.id.doctor_case_rl:
			if(currentButton!=caseButton){
				currentButton = caseButton;
				chatTv.setTextColor(getResources().getColor(R.color.expand_textview));
				chatLine.setBackgroundResource(android.R.color.transparent);
				caseTv.setTextColor(getResources().getColor(R.color.expand_textview_button));
				caseLine.setBackgroundResource(R.color.expand_textview_button);
				prescribeTv.setTextColor(getResources().getColor(R.color.expand_textview));
				prescribeLine.setBackgroundResource(android.R.color.transparent);
				beginTransaction = getSupportFragmentManager().beginTransaction();
				beginTransaction.show(doctorCaseFragment);
				beginTransaction.hide(doctorChatFragment);
				beginTransaction.hide(doctorPrescribeFragment);
				beginTransaction.commit();
			}
			break;
		case R.id.doctor_prescribe_rl:
			if(currentButton!=prescribeButton){
				currentButton = prescribeButton;
				chatTv.setTextColor(getResources().getColor(R.color.expand_textview));
				chatLine.setBackgroundResource(android.R.color.transparent);
				caseTv.setTextColor(getResources().getColor(R.color.expand_textview));
				caseLine.setBackgroundResource(android.R.color.transparent);
				prescribeTv.setTextColor(getResources().getColor(R.color.expand_textview_button));
				prescribeLine.setBackgroundResource(R.color.expand_textview_button);
				beginTransaction = getSupportFragmentManager().beginTransaction();
				beginTransaction.show(doctorPrescribeFragment);
				beginTransaction.hide(doctorChatFragment);
				beginTransaction.hide(doctorCaseFragment);
				beginTransaction.commit();
			}
			break;
		case R.id.open_left_menu:
			// The back icon follows the same exit rule as the back key. A case in progress in the
			// prescription pane brings up a confirmation. Otherwise the screen finishes with
			// UPDATE_FREE_CASES_DATA.
			boolean hasCase = doctorPrescribeFragment.hasCase();
			if(hasCase){
				showDialogCancel("取消", "放弃");
			}else{
				setResult(Constants.UPDATE_FREE_CASES_DATA);
				finish();
			}
			break;
		case R.id.save:
			// Passes the current customerId, which is -1 when the launching intent had none.
			Intent intent = new Intent(this, HistoryCaseActivity.class);
			intent.putExtra("customerId", customerId);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * These getters return the extras captured in initData. Before initData runs they give 0 or
	 * null.
	 */
	public int getCustomerId(){
		return customerId;
	}
	
	public String getCustomerName(){
		return customerName;
	}
	
	public String getCustomerAvatar(){
		return customerAvatar;
	}
	
	public String getRemarkName(){
		return remarkName;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// While a progress dialog is showing, back only dismisses that dialog.
			if (DialogUtil.isDialogShowing()) {
				DialogUtil.dismissProgessDirectly();
			} else {
				// Without a login initView never made the fragments, and back simply leaves.
				boolean chatBackPress = doctorChatFragment == null || doctorChatFragment.backPress();
				if(chatBackPress){
					boolean hasCase = doctorPrescribeFragment != null && doctorPrescribeFragment.hasCase();
					if(hasCase){
						showDialogCancel("取消", "放弃");
					}else{
						setResult(Constants.UPDATE_FREE_CASES_DATA);
						finish();
					}
				}
			}
			// Back is always consumed here, so the default handler never finishes the activity on
			// its own.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Handles ACTION_CHAT broadcasts only for this screen's customerId. Type "icase" refreshes the
	 * case pane and type "service" reloads the prescription pane. Any other id or type is ignored.
	 */
	class ChatBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.mivevex.customer.ACTION_CHAT")) {			
				int chatCustomerId = intent.getIntExtra("customerId", -1);
				String type = intent.getStringExtra("type");
				if(customerId == chatCustomerId&&"icase".equals(type)){
					doctorCaseFragment.updateView();
				}else if(customerId == chatCustomerId&&"service".equals(type)){
					doctorPrescribeFragment.initData();
				}
				
			}
		}

	}
	
	/**
	 * Performs the same switch as tapping the case tab, and then also refreshes the case content.
	 * If the case tab is already active it does nothing, not even the refresh.
	 */
	public void showCaseFrament(){
		if(currentButton!=caseButton){
			currentButton = caseButton;
			chatTv.setTextColor(getResources().getColor(R.color.expand_textview));
			chatLine.setBackgroundResource(android.R.color.transparent);
			caseTv.setTextColor(getResources().getColor(R.color.expand_textview_button));
			caseLine.setBackgroundResource(R.color.expand_textview_button);
			prescribeTv.setTextColor(getResources().getColor(R.color.expand_textview));
			prescribeLine.setBackgroundResource(android.R.color.transparent);
			beginTransaction = getSupportFragmentManager().beginTransaction();
			beginTransaction.show(doctorCaseFragment);
			beginTransaction.hide(doctorChatFragment);
			beginTransaction.hide(doctorPrescribeFragment);
			beginTransaction.commit();
			doctorCaseFragment.updateView();
		}
	}
	
	/**
	 * Both methods delegate to the case fragment, so they are valid only after initView has
	 * created it.
	 */
	public String getCaseContent(){
		return doctorCaseFragment.getCaseContent();
	}
	
	public int caseId(){
		return doctorCaseFragment.getCaseId();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 with a REMARK_NAME result and data replaces the remark and the title. Every
		// other result, including a REMARK_NAME result with null data, goes to the case fragment.
		if(requestCode == 0 && resultCode == Constants.REMARK_NAME && data != null){
			remarkName = data.getStringExtra("remarkName");
			patientName.setText(remarkName);
		}else{
			doctorCaseFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void showDialogCancel(String left,String right){
		// Confirming exits with the same UPDATE_FREE_CASES_DATA result as a plain exit, and
		// cancelling keeps the screen open.
		DRDialog dialog = new DRDialog(DoctorInterrogationActivity.this, "提示", "是否放弃正在编辑的方案", new DRDialog.DRDialogOnclickListener() {
			@Override
			public void submit() {
				setResult(Constants.UPDATE_FREE_CASES_DATA);
				finish();
			}
			@Override
			public void cancel() {
			}
		});
		dialog.setLeftButtonText(left);
		dialog.setRightButtonText(right);
		dialog.show();
	}

}
