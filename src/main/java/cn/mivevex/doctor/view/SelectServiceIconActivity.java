/*
 * Shows a grid of service icons and hands the chosen icon's URL back to the calling screen as the
 * activity result. initData asks UserManager for the "SERVICE_ICON" dictionary, parses the JSON
 * reply into serviceIconInfo with Gson, and gives its dictionaryList to the grid adapter. A tap on
 * a cell reads that same list by position, so the grid and the list must keep the same order.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.SelectServiceIconAdapter;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DictionaryInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SelectServiceIconActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.doctor_select_service_icon_gv)
	private GridView serviceIconGv;
	/**
	 * Parsed dictionary reply; it stays null until the request succeeds, and onItemClick reads
	 * from it.
	 */
	private DictionaryInfo serviceIconInfo;
	private SelectServiceIconAdapter serviceIconAdapter;
	private UserManager userManager;
	private Gson gson;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@Override
	protected int initLayout() {
		return R.layout.activity_select_service_icon;
	}

	@Override
	protected void initView() {
		title.setText("选择服务图标");
		back.setOnClickListener(this);
		serviceIconGv.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		userManager = new UserManager(SelectServiceIconActivity.this);
		userManager.getDictionary("SERVICE_ICON", new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				// Gson is created on the first successful reply and reused after that.
				if(gson==null){
					gson =new Gson();
				}
				serviceIconInfo =gson.fromJson(result, DictionaryInfo.class);
				serviceIconAdapter = new SelectServiceIconAdapter(SelectServiceIconActivity.this, serviceIconInfo.data.dictionaryList);
				serviceIconGv.setAdapter(serviceIconAdapter);
			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// position indexes the same list that was given to the adapter, e.g. tapping the third
		// cell (position 2) returns the third entry's iconUrl.
		String iconUrl =serviceIconInfo.data.dictionaryList.get(position).iconUrl;
		Intent intent = new Intent();
		intent.putExtra("serviceIconUrl", iconUrl);
		// The caller gets RESULT_OK with the "serviceIconUrl" extra in its onActivityResult.
		setResult(RESULT_OK, intent);
		finish();
	}
}
