/*
 * Edits a prescription: a list of chosen drugs with amounts, a searchable horizontal strip of
 * every drug stored in the local DrugsDBService database, and a running total weight. The caller
 * passes "drugs" and "selectored" (the ids of the chosen drugs) in the Intent. Tapping a strip
 * item appends to both lists unless its id is already present, and deletion removes the same
 * position from both, so the two lists must stay index-aligned. Typing in the search box
 * re-queries the database and refills the strip. Save validates every amount, asks for
 * confirmation, and returns both lists; back asks before discarding a non-empty list.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.PrescribeNameAdapter;
import cn.mivevex.doctor.adapter.UpdateCaseAdapter;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.DrugsDBService;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.mode.DrugList;
import cn.mivevex.doctor.mode.HistoryCaseInfo;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.HorizontalListView;
import cn.mivevex.doctor.view.widget.swipelist.InnerSwipeMenuListView;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenu;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuCreator;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuItem;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuListView;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class UpdateCaseActivity extends BaseActivity  implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher{
	
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.save)
	private TextView save;
	@ViewInject(R.id.drug_total_weight_tv)
	private TextView drugTotalWeightTv;
	@ViewInject(R.id.update_case_listView)
	private InnerSwipeMenuListView updateCaseListView;
	@ViewInject(R.id.search_prescribe)
	private EditText searchPrescribe;
	@ViewInject(R.id.sv)
	private ScrollView sv;
	
	@ViewInject(R.id.prescribe_name_lv)
	private HorizontalListView prescribeNameListView;
	/**
	 * Drugs on the prescription; the same list is handed to updateCaseAdapter.
	 */
	private ArrayList<HistoryCaseInfo.Drugs> drugList;
	/**
	 * Ids of the drugs in drugList, kept in the same order so a row position indexes both lists.
	 */
	private ArrayList<Integer> selectored;
	/**
	 * Scratch object, overwritten on each conversion in drugListDataToPrescribeNameList.
	 */
	private HistoryCaseInfo.Drugs drug;
	//本地药品列表
	private DrugsDBService drugsDbService;
	private List<DrugList> drugListData;
	private PrescribeNameAdapter prescribeNameAdapter;
	private List<HistoryCaseInfo.Drugs> prescribeNameList;
	private UpdateCaseAdapter updateCaseAdapter;
	
	/**
	 * Reused buffer for the strip's contents while searching, cleared on every text change.
	 */
	private List<HistoryCaseInfo.Drugs> findDrugs;
		
	@Override
	protected int initLayout() {
		return R.layout.activity_update_case;
	}
	
	@Override
	protected void initView() {
		String customerName = getIntent().getStringExtra("customerName");
		String remarkName = getIntent().getStringExtra("remarkName");
		
		selectored = (ArrayList<Integer>) getIntent().getExtras().getSerializable("selectored");//已经选择药方的id
		
		// A missing extra becomes an empty list, so later size and index calls never see null.
		if(selectored==null){
			selectored = new ArrayList<Integer>();
		}
		
		drugList = (ArrayList<HistoryCaseInfo.Drugs>) getIntent().getExtras().getSerializable("drugs");
		
		if(drugList==null){//没有传值
			drugList = new ArrayList<HistoryCaseInfo.Drugs>();//创建一个
			// Hidden when nothing was passed in; compareDrugTotalWeight makes the view visible
			// again once it runs.
			drugTotalWeightTv.setVisibility(View.GONE);
		}else{
			compareDrugTotalWeight(drugList,drugTotalWeightTv);//设置总的数量
		}
		
		save.setVisibility(View.VISIBLE);
		
		if(!StringUtils.isEmpty(remarkName)){
			title.setText(remarkName);
		}else{
			title.setText(customerName);
		}
		
		save.setText("保存");
		
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		searchPrescribe.addTextChangedListener(this);
		prescribeNameListView.setOnItemClickListener(this);
		
		this.initListViewMenu();
	}

	/**
	 * Sums getAmount over all entries and shows the total; for example, amounts 10 and 15.5
	 * display "总计 ： 25.5 g", and an empty list shows 0.0.
	 */
	private void compareDrugTotalWeight(List<HistoryCaseInfo.Drugs> mData,TextView tvCount) {

		if(tvCount.getVisibility()==View.GONE){
			tvCount.setVisibility(View.VISIBLE);
		}
		
		double drugTotalWeight = 0;
		
		for(int i=0;i<mData.size();i++){
			drugTotalWeight += mData.get(i).getAmount();
		}
		
		tvCount.setText("总计 ： "+drugTotalWeight+" g");
	}

	@Override
	protected void initData() {

		drugsDbService = new DrugsDBService(IDRApplication.getInstance());
		// Every drug is loaded once; prescribeNameList built from it is the strip's full,
		// unfiltered content.
		drugListData = drugsDbService.findAll(DrugList.class);
		prescribeNameList = new ArrayList<HistoryCaseInfo.Drugs>();
		// The method appends to the list it is given and returns that same list, so this
		// assignment keeps the same object.
		prescribeNameList = drugListDataToPrescribeNameList(drugListData,prescribeNameList);
		
		// Amount edits recompute the total, and the adapter's delete action goes through
		// deleteDrugPosition so that selectored stays in step.
		updateCaseAdapter = new UpdateCaseAdapter(this,drugList,new UpdateCaseAdapter.RefreshTotalWeightListener() {
			
			@Override
			public void onRefreshTotalWeightListener(List<HistoryCaseInfo.Drugs> mList) {
				//修改数量更新药材总数量
				UpdateCaseActivity.this.compareDrugTotalWeight(mList,drugTotalWeightTv);
			}

			@Override
			public void onDeleteDrugListener(int position) {
				UpdateCaseActivity.this.deleteDrugPosition(position);
			}
		});
		updateCaseListView.setAdapter(updateCaseAdapter);
		
		prescribeNameAdapter = new PrescribeNameAdapter(this,prescribeNameList);
		prescribeNameListView.setAdapter(prescribeNameAdapter);
	}


	/**
	 * Wraps each DrugList as a Drugs with amount 0; Drugs is an inner class, so each one needs a
	 * new HistoryCaseInfo as its outer instance.
	 */
	private List<HistoryCaseInfo.Drugs> drugListDataToPrescribeNameList(List<DrugList> drugListData,List<HistoryCaseInfo.Drugs> prescribeNameList) {
		for(int i=0;i<drugListData.size();i++){
			drug = new HistoryCaseInfo(). new Drugs(drugListData.get(i).getId(),0,drugListData.get(i).getName(),drugListData.get(i).getUnit(),drugListData.get(i).getDrugTypeCode(),drugListData.get(i).getMaxDosage());
			prescribeNameList.add(drug);// 设置添加默认数量
		}
		return prescribeNameList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			// With nothing entered, the screen closes without asking.
			if (drugList.size() > 0) {
				//弹出对话框，确定放弃编辑吗
				this.showDialogCancel("取消","放弃");
			} else {
				finish();
			}
			break;
		case R.id.save:
			if (drugList.size() > 0) {
				for (int i = 0; i < drugList.size(); i++) {
					double dweight = drugList.get(i).getAmount();
					// An amount of exactly 0 blocks saving; the loop stops at the first drug that
					// fails either check.
					if (dweight==0) {
						ToastUtils.show(this, "请添加所有药物用量");
						return;
					}
					
					// A maxDosage of 0 means no limit; for example, a max of 30 with an amount of
					// 35 shows the drug name, "超过最大剂量30.0", and then the unit.
					if ((drugList.get(i).getMaxDosage()!=0)&&dweight > drugList.get(i).getMaxDosage()) {
						//弹出对话框，该药物最大剂量是多少
						this.showDialogDrugMax("确定",drugList.get(i).getName(),drugList.get(i).getMaxDosage(),drugList.get(i).getUnit());
						return;
					}
				}
			}else{
				ToastUtils.show(this, "请添加方案详情");
				return;
			}
			//保存方案
			this.showDialogSave("取消","确定");
			break;
		default:
			break;
		}
	}
	
	private void saveCaseData() {
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("drugs",drugList);
		bundle.putSerializable("selectored",selectored);
		it.putExtras(bundle);
		// Result code 0 equals Activity.RESULT_CANCELED, so the caller must read the returned data
		// regardless of the code.
		setResult(0,it);
		finish();
	}

	private void showDialogCancel(String left,String right) {
		DRDialog dialog = new DRDialog(this, "提示", "是否放弃编辑方案", new DRDialog.DRDialogOnclickListener() {

			@Override
			public void submit() {
				UpdateCaseActivity.this.finish();
			}

			@Override
			public void cancel() {
				
			}
		});
		dialog.setLeftButtonText(left);
		dialog.setRightButtonText(right);
		dialog.show();
	}
	
	private void showDialogSave(String left,String right) {
		DRDialog dialog = new DRDialog(this, "提示", "是否保存方案", new DRDialog.DRDialogOnclickListener() {

			@Override
			public void submit() {
				UpdateCaseActivity.this.saveCaseData();
			}

			@Override
			public void cancel() {
				
			}
		});
		dialog.setLeftButtonText(left);
		dialog.setRightButtonText(right);
		dialog.show();
	}

	private void showDialogDrugMax(String left, String drugName, double MaxDosage, String unit) {
		DRDialog dialog = new DRDialog(this, "提示", drugName + "超过最大剂量" +MaxDosage + unit, new DRDialog.DRDialogOnclickListener() {

			@Override
			public void submit() {
				
			}

			@Override
			public void cancel() {
				
			}
		}); 
		dialog.setLeftButtonText(left);
		// Single-button notice; neither callback does anything.
		dialog.setRightButtonGone();
		dialog.show();
	}


	/**
	 * 初始化列表侧滑删除菜单
	 */
	private void initListViewMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem delItem = new SwipeMenuItem(getApplicationContext());
				delItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				delItem.setWidth(getResources().getDimensionPixelSize(R.dimen.work_time_item_menu_width));
				delItem.setTitle("删除");
				delItem.setTitleSize(StringUtils.px2dip(UpdateCaseActivity.this, 30));
				delItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(delItem);

			}
		};

		updateCaseListView.setMenuCreator(creator);
		updateCaseListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu,
					final int index) {
				switch (index) {
				// Index 0 is the only menu item, the delete item added in create.
				case 0:
					deleteDrugPosition(position);
					break;
				}
				return false;
			}
		});
	}

	private void deleteDrugPosition(final int position) {
		
		updateCaseAdapter.remove(drugList.get(position));//删除数据
		updateCaseAdapter.removeEditTextData(position);//删除数据
		// The int overload removes by index, not by value, which matches the row being deleted
		// from drugList.
		selectored.remove(position);
		
		// Once the list is empty, the total is reset and hidden; it stays so until
		// compareDrugTotalWeight runs again.
		if(drugList.size()==0){
			drugTotalWeightTv.setText("总计 ： 0 g");
			drugTotalWeightTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(selectored.size()!=0){
			// Linear scan over the chosen ids; a duplicate id is rejected with a toast and nothing
			// is added.
			for(int i=0;i<selectored.size();i++){
				if(prescribeNameList.get(position).getDrugId()==selectored.get(i)){
					 ToastUtils.show(this, "已选择过该药方");
					 return;
				}
			}
		}
		
		// The id is appended together with the drug so both lists keep the same indexes.
		selectored.add(prescribeNameList.get(position).getDrugId());
		
		updateCaseAdapter.addData(prescribeNameList.get(position));
		// Scrolls down so the newly added row comes into view.
		sv.scrollTo(0, updateCaseListView.getHeight());

		// Clearing the search box fires afterTextChanged, which restores the full drug strip.
		searchPrescribe.setText("");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first dismisses a showing DialogUtil progress dialog; the key is consumed in
			// every back case by returning true.
			if (DialogUtil.isDialogShowing()) {
				DialogUtil.dismissProgessDirectly();
			} else {
				if (drugList.size() > 0) {
					//弹出对话框，确定放弃编辑吗
					this.showDialogCancel("取消","放弃");
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Created on the first change and cleared afterwards, so the strip's adapter is always
		// refreshed with this same list object.
		if(findDrugs==null){
			findDrugs = new ArrayList<HistoryCaseInfo.Drugs>();
		}else{
			findDrugs.clear();
		}
		
		if(StringUtils.isEmpty(s.toString())){
			prescribeNameAdapter.refresh(drugListDataToPrescribeNameList(drugListData,findDrugs));
		}else{
			// The trimmed text goes to DrugsDBService.findAll together with the column names "py",
			// "pingyin" and "name".
			List<DrugList> findDrugList = drugsDbService.findAll(DrugList.class,"py","pingyin","name",s.toString().trim());
			prescribeNameAdapter.refresh(drugListDataToPrescribeNameList(findDrugList,findDrugs));
			// The strip's view is reinitialised only after a filtered refresh, not when the search
			// is cleared.
			prescribeNameListView.initView();
		}
	}
}
