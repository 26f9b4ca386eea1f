/*
 * Shows one finance entry handed over in the launching Intent and lets the doctor agree to or
 * refuse a patient's refund. initData reads the entry, and showView fills the screen according to
 * the entry's type and state. A refund button opens a confirm dialog, which sets the pending
 * `state` field before updateRefundState calls the server. On success the entry's state is changed
 * in place and a chat message is stored and broadcast. On back, the possibly updated entry and its
 * list position are returned to the caller as the result.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.DoctorBillInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;

import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorBillDetailActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.open_left_menu)
    private ImageView back;
    @ViewInject(R.id.user_center_title)
    private TextView title;

    @ViewInject(R.id.bill_detail_headimg)
    private CircleImageView customerHeadImage;
    @ViewInject(R.id.bill_detail_name)
    private TextView customerName;
    @ViewInject(R.id.doctor_bill_detail_moey)
    private TextView payMoney;

    @ViewInject(R.id.doctor_bill_detail_rl)
    private RelativeLayout billDetailBankRL;
    @ViewInject(R.id.doctor_bill_detail_service_name)
    private TextView serviceName;
    @ViewInject(R.id.create_time)
    private TextView createTime;
    @ViewInject(R.id.pay_way)
    private TextView payWay;
    @ViewInject(R.id.strade_order_number)
    private TextView stradeNumber;
    @ViewInject(R.id.pay_state_img)
    private ImageView payStateImage;
    @ViewInject(R.id.pay_state)
    private TextView payState;
    @ViewInject(R.id.pay_button)
    private LinearLayout payButtonLL;
    @ViewInject(R.id.pay_button_ok)
    private Button payButtonOk;
    @ViewInject(R.id.pay_button_no)
    private Button payButtonNo;


    @ViewInject(R.id.pay_button_line)
    private View line;

    /**
     * Entry on display; a successful refund call changes its state in place, and it is then
     * returned to the caller on exit.
     */
    private DoctorBillInfo.FinanceInfos infos;
    private DoctorInterrogationManager manager;
    private MessageRecordsDBService messageRecordsDBService;
    private MessagesDBService messagesDBService;
    /**
     * List index supplied by the caller and echoed back unchanged; it is -1 when the Intent
     * carried none.
     */
    private int position;
    /**
     * Pending refund decision: -1 means none, 1 means agree and 0 means refuse. The dialog's
     * submit sets it, updateRefundState consumes it, and it is reset to -1 once the server answers
     * either way.
     */
    int state = -1;


    @Override
    protected int initLayout() {
        return R.layout.activity_doctor_bill_detail;
    }

    @Override
    protected void initView() {
        title.setText("账单详情");
        back.setOnClickListener(this);

        payButtonOk.setOnClickListener(this);
        payButtonNo.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        position = getIntent().getIntExtra("position", -1);
        // getExtras() expects the launching Intent to carry extras, with "financeInfos" holding a
        // serialized FinanceInfos.
        infos = (DoctorBillInfo.FinanceInfos) getIntent().getExtras().getSerializable(
                "financeInfos");
        showView(infos);
    }

    private void showView(DoctorBillInfo.FinanceInfos infos) {

        // Type 1 is a withdrawal: the amount is shown negative, the bank row is hidden and the
        // status comes from financeCheckResult. A result matching none of the three constants
        // leaves the status views as laid out. Every other type is a patient payment, shown
        // positive, with its status taken from the state switch below.
        if (infos.type == 1) {
            ImageUtil.displayNormalImg(infos.avatar, customerHeadImage);
            customerName.setText(infos.accountKey);
            payMoney.setText("-" + infos.financeMoney);
            billDetailBankRL.setVisibility(View.GONE);
            if (infos.financeCheckResult == Constants.WITHDRAWING) {
                payState.setText("审核中");
                payStateImage.setBackgroundResource(R.drawable.pay_state_point);
            } else if (infos.financeCheckResult == Constants.WITHDRAW_SUCCESS) {
                payStateImage.setBackgroundResource(R.drawable.pay_success);
                payState.setText("提现成功");
            } else if (infos.financeCheckResult == Constants.WITHDRAW_FAIL) {
                payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                payState.setText("提现失败");
            }
        } else {
            // A size suffix is appended to the avatar URL before it is loaded.
            ImageUtil.displayNormalImgCustomer(infos.avatar + "@!avatar150x150",
                    customerHeadImage);
            // The doctor's remark name is shown in preference to the patient's own name whenever
            // it is non-empty.
            if (!StringUtils.isEmpty(infos.remarkName)) {
                customerName.setText(infos.remarkName);
            } else {
                customerName.setText(infos.customerName);
            }
            payMoney.setText("+" + infos.financeMoney);
            serviceName.setText(infos.serviceName);
            payWay.setText(infos.tradeType);
            createTime.setText(TimeUtil.timeSimple(infos.time));
            stradeNumber.setText(infos.tradeOrderNo);
            // Only states 2 and 5 reveal the button row. A state with no case here leaves the
            // status icon and text untouched.
            switch (infos.getState()) {
                case 0:
                    payStateImage.setBackgroundResource(R.drawable.pay_success);
                    payState.setText("服务完成");
                    break;
                case 1://未付款
                    payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                    payState.setText("未付款");
                    break;
                // State 2 offers one button, relabelled as an active refund. The refuse button and
                // divider are hidden, so the doctor can only start a refund.
                case 2:
                    payButtonOk.setText("主动退款");
                    payState.setVisibility(View.GONE);
                    payButtonNo.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                    payButtonLL.setVisibility(View.VISIBLE);
                    break;
                case 3://服务中
                    payStateImage.setBackgroundResource(R.drawable.pay_success);
                    payState.setText("服务中");
                    break;
                case 4://服务完成
                    payStateImage.setBackgroundResource(R.drawable.pay_success);
                    payState.setText("服务完成");
                    break;
                // State 5 is a patient's refund request: both buttons are shown, one to agree and
                // one to refuse.
                case 5://申请退款
                    payButtonOk.setText("同意退款");
                    payButtonNo.setText("拒绝退款");
                    payState.setVisibility(View.GONE);
                    payButtonLL.setVisibility(View.VISIBLE);
                    break;
                case 6://通过申请退款
                    payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                    payState.setText("退款中");
                    break;
                case 7://已退款
                    payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                    payState.setText("已退款");
                    break;
                case 8://拒绝退款
                    payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                    payState.setText("拒绝退款");
                    break;
                case 9://拒绝退款
                    payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                    payState.setText("拒绝退款");
                    break;
            }
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The OK button passes action 1 (agree) and the other button passes action 2 (refuse)
            // to the dialog.
            case R.id.pay_button_ok:
                showDialogCancel("取消", "确定", "是否同意退款", 1);
                break;
            case R.id.pay_button_no:
                showDialogCancel("取消", "确定", "是否拒绝退款", 2);
                break;
            case R.id.open_left_menu:
                // Same result hand-off as the back key in onKeyDown, so the caller can refresh the
                // row at `position`.
                Intent intent = new Intent();
                intent.putExtra("position", position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("financeInfos", infos);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

    }

    /**
     * No request is sent unless a decision is pending. For example, a confirmation on a withdrawal
     * entry sets no state and so sends nothing. The manager is created on first use and reused
     * afterwards.
     */
    private void updateRefundState() {
        if (state != -1) {
            if (manager == null) {
                manager = new DoctorInterrogationManager(this);
            }
            manager.refund(infos.id, state, new IRequestListener() {
                @Override
                public void onSuccess(String response) {
                    // Refusal: stores a "refuse_refund" message, marks the entry state 8, hides
                    // the buttons and shows the refused status.
                    if (DoctorBillDetailActivity.this.state == 0) {
                        savePayStateMessage(response, "refuse_refund");
                        infos.setState(8);
                        payButtonLL.setVisibility(View.GONE);
                        payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                        payState.setVisibility(View.VISIBLE);
                        payState.setText("拒绝退款");
                        ToastUtils.show(DoctorBillDetailActivity.this, "拒绝退款成功");
                    } else if (DoctorBillDetailActivity.this.state == 1) {
                        // For agreement, the message type depends on the state before this update:
                        // 2 gives "initiative_refund" and 5 gives "confirm_refund". The state must
                        // therefore be read here, before setState(6) overwrites it.
                        if (infos.getState() == 2) {
                            savePayStateMessage(response, "initiative_refund");
                        } else if (infos.getState() == 5) {
                            savePayStateMessage(response, "confirm_refund");
                        }
                        infos.setState(6);
                        payButtonLL.setVisibility(View.GONE);
                        payStateImage.setBackgroundResource(R.drawable.pay_state_point);
                        payState.setVisibility(View.VISIBLE);
                        payState.setText("退款中");
                        ToastUtils.show(DoctorBillDetailActivity.this, "同意退款");
                    }
                    // The reset means a further tap needs a fresh confirmation before another
                    // request goes out.
                    DoctorBillDetailActivity.this.state = -1;
                }

                @Override
                public boolean onError(String error) {
                    // On failure the pending decision is cleared and the entry and screen stay as
                    // they were.
                    DoctorBillDetailActivity.this.state = -1;
                    return false;
                }
            });
        }
    }

    /**
     * Maps the button's action and the entry's current state to the pending decision, then calls
     * updateRefundState. Example: an entry in state 5 with a tap on refuse gives action 2, so
     * state becomes 0; after the server call the screen shows refused.
     */
    private void showDialogCancel(String left, String right, String content, final int action) {
        DRDialog dialog = new DRDialog(this, "提示", content, new DRDialog.DRDialogOnclickListener() {
            @Override
            public void submit() {
                if (action == 1) {
                    if (infos.type != 1) {
                        if (infos.getState() == 2) {
                            state = 1;
                        } else if (infos.getState() == 5) {
                            state = 1;
                        }

                    }
                } else if (action == 2) {
                    if (infos.type != 1) {
                        if (infos.getState() == 5) {
                            state = 0;
                        }
                    }
                }
                updateRefundState();
            }

            // Cancelling leaves `state` at -1, so nothing is sent.
            @Override
            public void cancel() {

            }

        });
        dialog.setLeftButtonText(left);
        dialog.setRightButtonText(right);
        dialog.show();
    }

    /**
     * Builds an outgoing Message whose content and type are `type`, then takes its id and the
     * service end time from the response's "data" object. If the response is not JSON or lacks
     * those keys, the JSONException is caught and nothing is stored or broadcast. The caller still
     * updates the screen in that case.
     */
    protected void savePayStateMessage(String response, String type) {
        if (messageRecordsDBService == null) {
            messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
        }
        if (messagesDBService == null) {
            messagesDBService = new MessagesDBService(IDRApplication.getInstance());
        }
        // Falls back to -1 when no doctor id is stored in preferences.
        int doctorId = SpUtils.getInt(this, "doctorid", -1);
        Message message = new Message();
        message.setDoctorId(doctorId);
        message.setCustomerId(infos.customerId);
        message.setCustomerName(infos.customerName);
        message.setCustomerAvatar(infos.avatar);
        message.setRecordContent(type);
        message.setTime(System.currentTimeMillis());
        message.setSendDirection(1);
        message.setType(type);
        message.setDeviceType(2);
        message.setVersionCode(IDRApplication.APP_VERSION_CODE);
        try {
            JSONObject json = new JSONObject(response);
            int messageId = json.getJSONObject("data").getInt("messageId");
            Long endTime = json.getJSONObject("data").getLong("endTime");
            message.setId(messageId);
            message.setState(1);
            messagesDBService.insert(message);

            // The conversation record is looked up by doctor id and patient id.
            MessageRecords messageRecords = messageRecordsDBService.findById(MessageRecords.class,
                    doctorId, infos.customerId);
            // A patient with no conversation kept on this phone has no record to update.
            if (messageRecords != null) {
                messageRecords.setTime(System.currentTimeMillis());
                // The preview shows the refused label for "refuse_refund" and the agreed label for
                // any other type.
                messageRecords.setLastMessage("refuse_refund".equals(type) ? "[拒绝退款]" : "[同意退款]");
                messageRecords.setType(type);
                messageRecords.setServiceOutData(endTime);
                messageRecordsDBService.update(messageRecords);
            }
            // The broadcast goes out only after the message has been inserted and the record
            // updated.
            sendBroadcast(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a broadcast carrying the patient id, message id and message type, so a listener for
     * this action can pick up the new chat message.
     */
    private void sendBroadcast(Message message) {
        Intent intent = new Intent();
        intent.setAction("cn.mivevex.customer.ACTION_CHAT");
        intent.putExtra("customerId", message.getCustomerId());
        intent.putExtra("messageId", message.getId());
        intent.putExtra("type", message.getType());
        sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first back press closes an open progress dialog instead of leaving; otherwise the
            // result is returned. The back key is consumed in both cases.
            if (DialogUtil.isDialogShowing()) {
                DialogUtil.dismissProgessDirectly();
            } else {
                Intent intent = new Intent();
                intent.putExtra("position", position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("financeInfos", infos);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
