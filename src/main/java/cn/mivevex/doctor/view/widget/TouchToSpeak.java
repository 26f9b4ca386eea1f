/*
 * A press-and-hold voice recorder. Pressing down shows the speaking dialog and starts a SoundMeter
 * recording named after the start time. Moving the finger switches the dialog's prompt depending
 * on how far it has slid up. Releasing either deletes the file or hands it to the listener.
 * Cancelling the touch deletes the file. startY, startVoiceT and voiceName carry state from the
 * press to the later events. setOnSendVoiceMessage must be called before a recording can be sent.
 */
package cn.mivevex.doctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.dialog.SpeakintDialog;
import cn.mivevex.doctor.utils.SoundMeter;

import java.io.File;

/**
 * 触摸说话讲话控件
 */
public class TouchToSpeak extends RelativeLayout {

    private SpeakintDialog speakintDialog;

    /**
     * 语音Y轴方向起始坐标
     */
    private int startY;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 发送语音消息接口
     */
    private SendVoiceMessageListener sendVoiceMessageListener;

    /**
     * 语音文件名
     */
    private String voiceName;

    /**
     * 录音机
     */
    private SoundMeter mSensor;

    /**
     * 语音开始时间
     */
    private long startVoiceT;

    /**
     * 语音结束时间
     */
    private long endVoiceT;

    /**
     * 录音时间，单位秒
     */
    private float time;

    // 是否已经向上滑
    private boolean isCancle = false;

    public TouchToSpeak(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        speakintDialog = new SpeakintDialog(context);
        // The dialog and the recorder are created once and reused for every press.
        mSensor = new SoundMeter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // getAction is not masked, so secondary-pointer events match none of the cases and go to
        // the default branch.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startY = (int) event.getY();
                result = doActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                result = doActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                result = doActionUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Ends the press as sliding up does: the dialog closes and the recording is deleted.
                // Falls through, so the base class also handles the cancel.
                speakintDialog.dismiss();
                mSensor.stop();
                // File.delete returns false when the file does not exist, so no existence check is
                // needed here.
                new File(Constants.VOICE_PATH + "/" + voiceName).delete();
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    /**
     * 手指抬起
     *
     * @param event
     * @return true
     */
    private boolean doActionUp(MotionEvent event) {
        speakintDialog.dismiss();
        int nowY = (int) event.getY();// 当前Y坐标
        // 上滑超过取消距离,取消发送
        if (startY - nowY > getResources().getDimension(R.dimen.cancel_send_voice)) {
            mSensor.stop();// 停止录音
            File voice = new File(Constants.VOICE_PATH + "/" + voiceName);
            if (voice.exists()) {
                voice.delete();// 删除录音文件
            }
            // 未超过发送距离,结束录音
        } else if (startY - nowY <= getResources().getDimension(R.dimen.send_voice)) {
            mSensor.stop();// 停止录音

            // 录音超过1秒则发送,否则删除
            endVoiceT = System.currentTimeMillis();
            // The milliseconds are divided as longs before the float conversion, so whole seconds
            // are truncated. 2900ms gives 2.0, and 1999ms gives 1, which is not more than 1, so
            // that recording is deleted. Sending therefore needs at least 2000ms.
            time = (endVoiceT - startVoiceT) / 1000;
            if (((endVoiceT - startVoiceT) / 1000) > 1) {
                // The listener gets the full path and the start time (autoboxed to Long) as well
                // as the length.
                sendVoiceMessageListener.sendVoiceMessage(Constants.VOICE_PATH + "/" + voiceName, startVoiceT, time);// 发送消息
            } else {
                File voice = new File(Constants.VOICE_PATH + "/" + voiceName);
                if (voice.exists()) {
                    voice.delete();
                }
            }
        }
        return true;
    }

    /**
     * 手指向上滑动后会提示 "松开手指,取消发送"
     *
     * @param event
     * @return true
     */
    private boolean doActionMove(MotionEvent event) {
        // 上滑超过取消距离时提示"松开手指,取消发送"
        int nowY = (int) event.getY();// 当前坐标
        // Uses the same two thresholds as doActionUp, so the prompt matches what a release at this
        // point will do.
        if (startY - nowY > getResources().getDimension(R.dimen.cancel_send_voice)) {
            isCancle = true;
            speakintDialog.toggleView(isCancle);
            speakintDialog.setContent("松开手指,取消发送");// 改变显示的文字
            // 未超过发送距离时提示"手指上滑,取消发送"
        } else if (startY - nowY <= getResources().getDimension(R.dimen.send_voice)) {
            isCancle = false;
            speakintDialog.toggleView(isCancle);
            speakintDialog.setContent("手指上滑,取消发送");// 改变显示的文字
        }
        return true;
    }

    private boolean doActionDown() {
        speakintDialog.show();
        speakintDialog.toggleView(false);
        startVoiceT = System.currentTimeMillis();// 开始计时
        // The millisecond timestamp plus ".amr" is stored in voiceName so that release or cancel
        // can delete the same file under Constants.VOICE_PATH.
        voiceName = startVoiceT + ".amr";// 录音命名,开始说话的时间加上.amr
        mSensor.start(voiceName);// 开始录音
        // Returning true on ACTION_DOWN is what makes Android deliver the later move and up events
        // to this view.
        return true;
    }

    /**
     * 设置发送语音消息事件监听
     *
     * @param sendVoiceMessageListener
     */
    public void setOnSendVoiceMessage(SendVoiceMessageListener sendVoiceMessageListener) {
        // Must be set before a recording longer than one second is released, because doActionUp
        // calls this listener without a null check.
        this.sendVoiceMessageListener = sendVoiceMessageListener;
    }

    /**
     * 发送语音消息
     */
    public interface SendVoiceMessageListener {

        /**
         * 发送语言消息
         *
         * @param voicePath
         * @param startVoiceT
         * @param length      录音时间长度，单位秒
         */
        public void sendVoiceMessage(String voicePath, Long startVoiceT, float length);
    }
}
