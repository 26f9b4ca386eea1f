/*
 * Lets a doctor write or edit a text record for a customer or case, saves it through
 * DoctorInterrogationManager, and returns the saved text to the launching screen. The Intent's
 * "type" extra picks the mode in initData: 2 and 3 create a record for customerId, while 1 and 4
 * update the record caseId after prefilling the editor. Save sends non-empty text, and each
 * success callback packs position, outPosition and content into a result Intent before finishing.
 * A TextWatcher shows how many of 1000 characters remain.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSemeiographyActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	@ViewInject(R.id.update_semeiographyinfo_edittext)
	private EditText content;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.update_semeiographyinfo_cancle)
	private ImageView clearCoent;
	@ViewInject(R.id.save)
	private TextView save;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.update_semeiographyinfo_input_count)
	private TextView charCount;
	private DoctorInterrogationManager manager;
	/**
	 * Mode read from the Intent; -1 when the extra is absent, in which case nothing is prefilled
	 * and saving sends no request.
	 */
	private int type;
	private DoctorTimeLinesInfo.TimeLineData caseTraces;
	/**
	 * position and outPosition are only echoed back in the result, so the caller can find the item
	 * it opened.
	 */
	private int outPosition;
	private int position;
	private int customerId;
	private int caseId;
	@Override
	protected int initLayout() {
		return R.layout.activity_update_semeiographyinfo;
	}

	@Override
	protected void initView() {
		title.setText("症状记录");
		save.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		content.addTextChangedListener(this);
		clearCoent.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		type = getIntent().getIntExtra("type", -1);
		position = getIntent().getIntExtra("position", -1);
		outPosition = getIntent().getIntExtra("outPosition", -1);
		if (type != -1) {
			if (type == 2) {
				customerId = getIntent().getIntExtra("customerId", -1);
			} else if (type == 1) {//修改
				// Type 1 passes the whole record serialized; its id becomes caseId and it is kept
				// so a successful save can update its content.
				caseTraces = (DoctorTimeLinesInfo.TimeLineData) getIntent().getExtras().getSerializable("caseTrace");
				caseId = caseTraces.getId();
				content.setText(caseTraces.getContent());
			} else if (type == 3) {//新建
				String str = getIntent().getStringExtra("content");
				customerId = getIntent().getIntExtra("customerId",-1);
				content.setText(str);
			} else if (type == 4) {
				String str = getIntent().getStringExtra("content");
				String caseContent = getIntent().getStringExtra("caseConent");
				caseId = getIntent().getIntExtra("id", -1);
				// Existing text and the extra text are joined by a newline, e.g. "A" and "B" give
				// "A\nB"; the key "caseConent" is read as spelled.
				content.setText(caseContent+"\n"+str);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.update_semeiographyinfo_cancle:
			content.setText("");
			break;
		case R.id.save:
			// Blank text is rejected here, before any request is built.
			if (StringUtils.isEmpty(content.getText().toString())) {
				ToastUtils.show(this, "症状记录不能为空");
			} else {
				saveCaseTrace();
			}
			break;
		default:
			break;
		}
	}

	private void saveCaseTrace() {
		manager = new DoctorInterrogationManager(this);
		// Types 2 and 3 both create a record; only what initData prefilled differs.
		if (type == 2 || type == 3) {
			manager.addCaseTrace(customerId, content.getText().toString(),new IRequestListener() {

				@Override
				public boolean onError(String msg) {
					// Errors close nothing, so the screen stays open with the text intact.
					return false;
				}

				@Override
				public void onSuccess(String msg) {
					try {
						JSONObject json = new JSONObject(msg);
						// The new record's id is read from data.id; if parsing fails the trace is
						// printed and no result is set.
						json = json.getJSONObject("data");
						int id = json.getInt("id");
						Intent intent = new Intent();
						intent.putExtra("id", id);
						intent.putExtra("content", content.getText().toString());
						intent.putExtra("outPosition", outPosition);
						intent.putExtra("position", position);
						setResult(Constants.ADDCASETRACE, intent);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else if (type == 1){
			manager.updateCaseTrace(caseId, content.getText().toString(),new IRequestListener() {
				
				@Override
				public boolean onError(String msg) {
					return false;
				}
				
				@Override
				public void onSuccess(String msg) {
					caseTraces.setContent(content.getText().toString());
					Intent intent = new Intent();
					intent.putExtra("position", position);
					intent.putExtra("outPosition", outPosition);
					intent.putExtra("content", content.getText().toString());
					setResult(Constants.UPDATECASETRACE,intent);
					finish();
				}
			});
		}else if (type == 4){
			// Same update call as type 1, but there is no deserialized record to change, so only
			// the result extras carry the new text.
			manager.updateCaseTrace(caseId, content.getText().toString(),new IRequestListener() {
				
				@Override
				public boolean onError(String msg) {
					return false;
				}
				
				@Override
				public void onSuccess(String msg) {
					Intent intent = new Intent();
					intent.putExtra("position", position);
					intent.putExtra("outPosition", outPosition);
					intent.putExtra("content", content.getText().toString());
					setResult(Constants.UPDATECASETRACE,intent);
					finish();
				}
			});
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
		// Remaining count is 1000 minus the current length, e.g. 980 characters show 20; the toast
		// fires only at exactly 0, and longer text shows a negative number.
		int length = 1000 - s.toString().length();
		charCount.setText(length+"");
		if (length==0) {
			ToastUtils.show(this, "您输入的字数已满");
		}
	}
}
