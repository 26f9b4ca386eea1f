/*
 * Shows one promotion received in the "promotionConfig" extra, displaying its image and text, and
 * lets the user join it by opening JoinActivityActivity with the promotion's id and image. When
 * that screen returns RESULT_OK with data, this screen copies the id, person count and begin and
 * end times into a new result for its own caller and closes, passing the join outcome one level
 * up. promotionConfig is set in initData and read again in onClick.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.VolunteerServiceInfo.PromotionConfigList;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 活动详情
 */
public class ActivityDetailActivity extends BaseActivity implements OnClickListener{
	
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.join_activity)
	private Button joinActivityBnt;
	@ViewInject(R.id.service_image)
	private ImageView serviceImage;
	@ViewInject(R.id.activity_detail)
	private TextView activityDetail;
	/**
	 * The join button reads this field's id and image, so it must be set before the user can tap.
	 */
	private PromotionConfigList promotionConfig;
	
	@Override
	protected int initLayout() {
		return R.layout.activity_activity_detail;
	}

	@Override
	protected void initView() {
		title.setText("活动详情");
		back.setOnClickListener(this);
		joinActivityBnt.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Callers must put a PromotionConfigList under "promotionConfig", because the lines below
		// use it directly.
		promotionConfig = (PromotionConfigList) getIntent().getSerializableExtra("promotionConfig");
		ImageUtil.displayNormalImg(promotionConfig.image, serviceImage);
		activityDetail.setText(promotionConfig.content);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.join_activity:
			Intent intent = new Intent(this,JoinActivityActivity.class);
			intent.putExtra("id", promotionConfig.promotionConfigId);
			intent.putExtra("image", promotionConfig.image);
			// The request code is not checked on return, so any RESULT_OK result that carries data
			// is relayed.
			startActivityForResult(intent, 1);
			break;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK && data !=null){
			Intent intent = new Intent();
			// The defaults pass through unchanged, so a reply without personCount forwards -1 and
			// one without beginTime forwards 0.
			intent.putExtra("id", data.getIntExtra("id",-1));
			intent.putExtra("personCount", data.getIntExtra("personCount",-1));
			intent.putExtra("beginTime", data.getLongExtra("beginTime",0));
			intent.putExtra("endTime", data.getLongExtra("endTime",0));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
