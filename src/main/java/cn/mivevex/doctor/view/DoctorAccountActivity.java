/*
 * Shows the doctor's balance, frozen amount and linked bank card, lets the doctor request a
 * withdrawal, and lists past withdrawals in a paged list. initData fires two independent requests:
 * one for account info, which drives showView, and one for the first page of records. A successful
 * withdrawal returns fresh account info, which refreshView renders before reloading page one of
 * the records. pageNO is the page cursor shared by the first load, the reload and load-more, and
 * the gson instance is created by whichever callback needs it first.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.DoctorAccountRecordAdapter;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.DoctorAccountInfo;
import cn.mivevex.doctor.mode.FinanceWithdrawInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.RefreshListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 账户
 *
 */
public class DoctorAccountActivity extends BaseActivity implements View.OnClickListener,RefreshListView.IOnLoadMoreListener{
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.save)
	private TextView save; 
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.doctor_account_Cash_money_bt)
	private Button doctorCashMoneyButton;
	
	
	@ViewInject(R.id.doctor_account_user_money)
	private TextView doctorUserMoney;
	@ViewInject(R.id.doctor_account_no_user_money)
	private TextView doctorNoUserMoney;
	@ViewInject(R.id.doctor_account_Cash_money_et)
	private EditText doctorCashMoneyEditText;
	@ViewInject(R.id.doctor_account_record_listview)
	private RefreshListView doctorAccountRecordListView;
	private DoctorAccountRecordAdapter doctorAccountRecordAdapter;
	
	@ViewInject(R.id.withdraw_rl)
	private RelativeLayout withDrawRl;
	@ViewInject(R.id.doctor_bank_img)
	private CircleImageView doctorBankImage;
	@ViewInject(R.id.doctor_bank_name)
	private TextView doctorBankName;
	@ViewInject(R.id.doctor_bank_number)
	private TextView doctorBankNumber;

	private DoctorInterrogationManager manager; 
	
	private DoctorAccountInfo doctorAccountInfo;
	private Gson gson;
	/**
	 * Index of the last page requested; pages start at 1 and pageSize rows are asked for each
	 * time.
	 */
	private int pageNO = 1;
	private int pageSize = 10;
	private FinanceWithdrawInfo withdrawInfo;
	@Override
	protected int initLayout() {
		return R.layout.activity_doctor_account;
	}

	@Override
	protected void initView() {
		save.setVisibility(View.VISIBLE);
		title.setText("我的账户");
		save.setText("账单");
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		doctorCashMoneyButton.setOnClickListener(this);
		doctorAccountRecordListView.setOnLoadMoreListener(this);
	}

	@Override
	protected void initData() {
		manager = new DoctorInterrogationManager(this);
		//拿到账户信息
		manager.getFinanceInfo(new IRequestListener(){
			@Override
			public void onSuccess(String result) {
				gson = new Gson();
				// doctorAccountInfo is kept because the withdraw button reads the card and balance
				// from it.
				doctorAccountInfo = gson.fromJson(result, DoctorAccountInfo.class);
				showView(doctorAccountInfo.data.financeInfo);
			}
			@Override
			public boolean onError(String error) {
				return false;
			}
		});
		//拿到提现记录信息
		manager.getFinanceWithdrawList(pageNO, pageSize, new IRequestListener() {
			
			@Override
			public boolean onError(String error) {
				return false;
			}
			
			@Override
			public void onSuccess(String result) {
				if(gson == null){
					gson = new Gson();
				}
				withdrawInfo = gson.fromJson(result, FinanceWithdrawInfo.class);
				// With no records no adapter is set, so the list stays empty.
				if(withdrawInfo.data.financeInfos != null && withdrawInfo.data.financeInfos.size() != 0){
					doctorAccountRecordAdapter = new DoctorAccountRecordAdapter(DoctorAccountActivity.this, withdrawInfo.data.financeInfos);
					doctorAccountRecordListView.setAdapter(doctorAccountRecordAdapter);
				}
			}
		});
	}

	/**
	 * 显示账户信息
	 * @param financeInfo
	 */
	private void showView(DoctorAccountInfo.FinanceInfo financeInfo) {
		doctorUserMoney.setText("￥" + financeInfo.money);
		doctorNoUserMoney.setText("￥" + financeInfo.blockMoney);
		//账户为空还未绑定银行卡
		if(StringUtils.isEmpty(financeInfo.account)){
			withDrawRl.setVisibility(View.GONE);
			doctorCashMoneyEditText.setHint("您还未绑定银行卡");
			doctorCashMoneyButton.setFocusable(false);
			doctorCashMoneyButton.setClickable(false);
		}else{//显示信息
			withDrawRl.setVisibility(View.VISIBLE);
			doctorCashMoneyButton.setFocusable(true);
			doctorCashMoneyButton.setClickable(true);
			doctorCashMoneyEditText.setHint("您还可以申请现金" + financeInfo.money + "元");
			ImageUtil.displayNormalImg(financeInfo.bankIconUrl, doctorBankImage);
			doctorBankName.setText(financeInfo.bank);
			// Shows only the last four characters, e.g. account "6222001234" becomes "尾号1234"; the
			// empty check above keeps this branch to non-empty accounts.
			doctorBankNumber.setText("尾号" + financeInfo.account.substring(financeInfo.account.length() - 4, financeInfo.account.length()));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.doctor_account_Cash_money_bt://提现事件
			String money = doctorCashMoneyEditText.getText().toString();
			if(StringUtils.isEmpty(money)){
				ToastUtils.show(this, "金额不能为空");
				return;
			}
			// Checks run in this order: empty text, non-numeric text, card under review, card
			// rejected, amount above balance; the first failure shows a toast and stops.
			double cashMoney;
			try {
				// Double.valueOf accepts forms such as "12.5"; text such as "abc" throws and is
				// reported as a bad amount.
				cashMoney = Double.valueOf(money);
			} catch (NumberFormatException e) {
				ToastUtils.show(this, "请输入正确的金额");
				return;
			}
			// Until the account info has arrived there is nothing to withdraw from.
			DoctorAccountInfo.FinanceInfo info = doctorAccountInfo == null ? null : doctorAccountInfo.data.financeInfo;
			if(info != null){
				// 银行卡审核状态  0为审核中  2为审核失败
				if(info.bankCheckResult == Constants.CHECKING){
					ToastUtils.show(this, "银行卡正在审核中,无法提现");
					return;
				}
				if(info.bankCheckResult == Constants.CHECK_FAIL){
					ToastUtils.show(this, "银行卡审核失败,无法提现");
					return;
				}
				// Compares against money from the last account info received, e.g. 150.0 requested
				// against a balance of 100 is refused.
				if(cashMoney > info.money){
					ToastUtils.show(this, "提现金额不能大于可用余额");
					return;
				}
				
				// Sends the card number, its key and the amount; the response is parsed as account
				// info, so the success path reuses DoctorAccountInfo.
				manager.withdraw(info.account, info.accountKey, cashMoney, new IRequestListener() {
					
					@Override
					public boolean onError(String error) {
						return false;
					}
					
					@Override
					public void onSuccess(String result) {
						gson = new Gson();
						doctorAccountInfo = gson.fromJson(result, DoctorAccountInfo.class);
						refreshView(doctorAccountInfo.data.financeInfo);
					}
				});
			}
			
			break;
		case R.id.save://账单
			Intent intent = new Intent(this, DoctorBillActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	/**
	 * 刷新view和数据
	 * @param financeInfo
	 */
	private void refreshView(DoctorAccountInfo.FinanceInfo financeInfo) {
		doctorCashMoneyEditText.setText("");
		// The page counter is reset before the reload so that later load-more calls continue from
		// page 2.
		pageNO = 1;
		// Called with false, the same value closeFootRefresh passes while pages remain, so the
		// list's load-more state starts over with the reloaded first page.
		doctorAccountRecordListView.onLoadMoreComplete(false);
		showView(financeInfo);
		manager.getFinanceWithdrawList(pageNO, pageSize, new IRequestListener() {
			
			@Override
			public boolean onError(String error) {
				return false;
			}
			
			@Override
			public void onSuccess(String result) {
				if(gson == null){
					gson = new Gson();
				}
				withdrawInfo = gson.fromJson(result, FinanceWithdrawInfo.class);
				if(withdrawInfo.data.financeInfos != null && withdrawInfo.data.financeInfos.size() != 0){
					// An adapter exists only if an earlier load returned rows; if none exists one
					// is created here, otherwise its rows are replaced.
					if(doctorAccountRecordAdapter == null){
						doctorAccountRecordAdapter = new DoctorAccountRecordAdapter(DoctorAccountActivity.this, withdrawInfo.data.financeInfos);
						doctorAccountRecordListView.setAdapter(doctorAccountRecordAdapter);
					}else{
						doctorAccountRecordAdapter.refresh(withdrawInfo.data.financeInfos);
					}
				}
			}
		});
	}
	@Override
	public void OnLoadMore() {
		// The counter advances before the request so the callbacks see the number of the page
		// being loaded.
		pageNO++;
		manager.getFinanceWithdrawList(pageNO, pageSize, new IRequestListener() {
			
			@Override
			public boolean onError(String error) {
				// The failed page is asked for again on the next load.
				pageNO--;
				doctorAccountRecordListView.onLoadMoreComplete(false);
				return false;
			}
			
			@Override
			public void onSuccess(String result) {
				if(gson == null){
					gson = new Gson();
				}
				FinanceWithdrawInfo loadMoreInfo = gson.fromJson(result, FinanceWithdrawInfo.class);
				List<FinanceWithdrawInfo.FinanceInfos> financeInfo = loadMoreInfo.data.financeInfos;
				// An empty page ends loading with true, the same value closeFootRefresh passes
				// once the last page is reached.
				if(financeInfo != null && financeInfo.size() != 0){
					// Rows are appended to the adapter created by an earlier non-empty load.
					doctorAccountRecordAdapter.addData(financeInfo);
					closeFootRefresh(pageNO,loadMoreInfo.page.totalPage);
				}else{
					doctorAccountRecordListView.onLoadMoreComplete(true);
				}
			}
		});
	}
	/**
	 * Passes true once pageNO reaches totalPage and false otherwise, e.g. page 3 of 3 gives true,
	 * page 2 of 3 gives false.
	 */
	private void closeFootRefresh(int pageNo, int totalPage) {
		if (pageNO >= totalPage) {
			doctorAccountRecordListView.onLoadMoreComplete(true);
		}else{
			doctorAccountRecordListView.onLoadMoreComplete(false);
		} 
	}
}
