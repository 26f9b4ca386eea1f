/*
 * Lets the doctor choose an opening bank from the server's BANK dictionary and saves it to their
 * profile. initData reads the doctor record from the doctorinfo extra and fills the list once the
 * dictionary arrives. A row tap stores its index in current and tells the adapter which row to
 * mark. 保存 writes that entry's name and the CHECKING state into the record and sends it with
 * setDoctorInfo. Only on success does it store the record in the application and finish with
 * RESULT_OK.
 */
package cn.mivevex.doctor.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.SelectBankNameAdapter;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DictionaryInfo;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SelectBankNameActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.user_center_title)
    private TextView title;
    @ViewInject(R.id.select_bank_listView)
    private ListView selectBankListView;
    @ViewInject(R.id.save)
    private TextView save;
    /**
     * -1 means no row has been tapped yet; save is refused with a toast until one is.
     */
    private int current = -1;
    private DoctorInfo doctorInfo;
    private UserManager manager;
    private Gson gson;
    private DictionaryInfo dictionaryInfo;
    private SelectBankNameAdapter adapter;
    @Override
    protected int initLayout() {
        return R.layout.activity_select_bank_name;
    }

    @Override
    protected void initView() {

        save.setVisibility(View.VISIBLE);
        title.setText("开户银行");
        save.setText("保存");
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        selectBankListView.setOnItemClickListener(this);

    }

    @Override
    protected void initData() {
        doctorInfo = (DoctorInfo)getIntent().getExtras().getSerializable("doctorinfo");
        manager = new UserManager(this);
        manager.getDictionary("BANK", new IRequestListener() {
            @Override
            public boolean onError(String error) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                gson = new Gson();
                dictionaryInfo = gson.fromJson(result, DictionaryInfo.class);
                // With an empty or missing dictionary no adapter is attached, so the list stays
                // empty and no row can be chosen.
                if(dictionaryInfo.data.dictionaryList != null
                        && dictionaryInfo.data.dictionaryList.size() != 0){
                    adapter = new SelectBankNameAdapter(SelectBankNameActivity.this,dictionaryInfo.data.dictionaryList);
                    selectBankListView.setAdapter(adapter);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_left_menu:
                finish();
                break;
            case R.id.save:
                if(current == -1){
                    ToastUtils.show(SelectBankNameActivity.this,"请选择开户银行");
                    return ;
                }
                // current indexes the same dictionaryList the adapter shows, so the tapped row's
                // name is the one saved.
                doctorInfo.data.doctor.setOpeningBank(dictionaryInfo.data.dictionaryList.get(current).name);
                // The bank check state is set to CHECKING each time a bank is saved here.
                doctorInfo.data.doctor.setBankCheckResult(Constants.CHECKING);
                manager.setDoctorInfo(doctorInfo.data.doctor, new IRequestListener() {
                    @Override
                    public boolean onError(String error) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The application-wide doctor record is replaced only after the server
                        // accepts the change; on error the screen stays open.
                        IDRApplication.getInstance().setDoctor(doctorInfo);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter marks the tapped row, and current keeps its index for the save button.
        adapter.setCurrent(position);
        current = position;
    }
}
