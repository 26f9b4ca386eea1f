/*
 * Collects free-text feedback and submits it. initView sets the title and a submit button, and
 * each edit updates a remaining-character display. The clear icon empties the box. Submit trims
 * the text, rejects it if empty, and sends it through UserManager.addFeedback with the terminal
 * constant, app version code and device IMEI. The screen closes only on success.
 */
package cn.mivevex.doctor.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener,TextWatcher{
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	
	@ViewInject(R.id.update_userinfo_edittext)
	private EditText content;
	@ViewInject(R.id.save)
	private TextView save;
	
	@ViewInject(R.id.update_userinfo_cancle)
	private ImageView clearCoent;
	
	@ViewInject(R.id.update_userinfo_input_count)
	private TextView charCount;

	@Override
	protected int initLayout() {
		return R.layout.activity_feed_back;
	}

	@Override
	protected void initView() {
		save.setVisibility(View.VISIBLE);
		
		title.setText("意见反馈");
		save.setText("提交");
		
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		content.addTextChangedListener(this);
		clearCoent.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.open_left_menu:

			finish();
			break;
			
		case  R.id.update_userinfo_cancle:
			// Setting empty text fires afterTextChanged, so the count resets to 1000.
			content.setText("");
			break;
			
		case R.id.save:
			// Trimming makes whitespace-only input count as empty.
			String result = content.getText().toString().trim();
			if(StringUtils.isEmpty(result)){
				ToastUtils.show(this, "输入的内容不能为空");
				return;
			}
			UserManager manager = new UserManager(this);
			//appVersionCode
			manager.addFeedback(Constants.TERMINAL, IDRApplication.APP_VERSION_CODE, result, IDRApplication.DEVICE_IMEI,new IRequestListener() {
				
				@Override
				public void onSuccess(String result) {
					ToastUtils.show(FeedBackActivity.this, "提交反馈成功");
					finish();
					
				}
				
				@Override
				public boolean onError(String error) {
					// On error the screen stays open with the text kept.
					return false;
				}
			});
		
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Remaining count is 1000 minus the length; 940 characters show 60. The toast fires only
		// at exactly zero.
		int count = 1000 - s.toString().length();
		charCount.setText(String.valueOf(count));
		if(count==0){
			ToastUtils.show(this, "您输入的字数已满");
		}
	}
}
