/*
 * Shows a two-button confirmation dialog with a title and message given at construction, and
 * reports which button was pressed through DRDialogOnclickListener. The constructor stores the
 * strings and the callback, then init inflates the layout, fills in the texts and wires both
 * buttons to onClick, so the button setters only work once construction has finished. The right
 * button calls submit and the left button calls cancel, each only when a callback was given. The
 * dialog then dismisses itself.
 */
package cn.mivevex.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.mivevex.doctor.R;

public class DRDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String titleString;
    private String msgString;
    DRDialogOnclickListener mCallback;
    private TextView title;
    private TextView message;
    private Button leftButton;
    private Button rightButton;

    public DRDialog(Context context, String title, String msg, DRDialogOnclickListener callback) {
        super(context, R.style.loading_dialog);
        this.context = context;
        this.titleString = title;
        this.msgString = msg;
        this.mCallback = callback;

        init(mCallback);
    }

    public void init(DRDialogOnclickListener callback) {
        this.setContentView(R.layout.dialog_mivevex);
        // Back presses and outside touches do not close it, so pressing a button is the only way
        // to reach the callback.
        this.setCancelable(false);

        title = (TextView) this.findViewById(R.id.mivevex_dialog_title);
        message = (TextView) this.findViewById(R.id.mivevex_dialog_message);
        leftButton = (Button) this.findViewById(R.id.mivevex_dialog_nea_leftbutton);
        rightButton = (Button) this.findViewById(R.id.mivevex_dialog_nea_rightbutton);

        title.setText(titleString);
        message.setText(msgString);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * remember dismiss method need isShowing judge
     */
    @Override
    public void dismiss() {
        // Calls the base dismiss only while the dialog is showing, so extra calls, such as the one
        // at the end of onClick, do nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * seting left button text
     *
     * @param text
     */
    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    /**
     * seting right button text
     *
     * @param text
     */
    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mivevex_dialog_nea_rightbutton:
                if (mCallback != null)
                    mCallback.submit();
                break;
            case R.id.mivevex_dialog_nea_leftbutton:
                if (mCallback != null)
                    mCallback.cancel();

                break;
        }
        // Runs after the callback for either button, so the callback sees the dialog still
        // showing.
        dismiss();
    }


    public void setRightButtonGone() {
        rightButton.setVisibility(View.GONE);
    }

    public void setLeftButtonGone() {
        leftButton.setVisibility(View.GONE);
    }

    public interface DRDialogOnclickListener {
        void submit();

        void cancel();
    }

}
