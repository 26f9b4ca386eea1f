/*
 * Shows a one-button notice dialog with a title and a message whose phone numbers become tappable
 * links; the button, found by the right-button id, only dismisses the dialog. Unlike the
 * two-button dialog, it can be cancelled with back or an outside touch, and it takes no callback.
 */
package cn.mivevex.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.mivevex.doctor.R;

public class DRDialogOneBtn extends Dialog implements View.OnClickListener {

    private Context context;
    private String titleString;
    private String msgString;
    private TextView title;
    private TextView message;
    private Button button;

    public DRDialogOneBtn(Context context, String title, String msg) {
        super(context, R.style.loading_dialog);
        this.context = context;
        this.titleString = title;
        this.msgString = msg;

        init();
    }

    private void init() {
        this.setContentView(R.layout.dialog_account_banned);
        this.setCancelable(true);

        title = (TextView) this.findViewById(R.id.mivevex_dialog_title);
        message = (TextView) this.findViewById(R.id.mivevex_dialog_message);
        button = (Button) this.findViewById(R.id.mivevex_dialog_nea_rightbutton);
        // Set before setText, because TextView applies the link mask at the moment the text is
        // set.
        message.setAutoLinkMask(Linkify.PHONE_NUMBERS);

        title.setText(titleString);
        message.setText(msgString);

        button.setOnClickListener(this);
    }

    /**
     * remember dismiss method need isShowing judge
     */
    @Override
    public void dismiss() {
        // Calls the base dismiss only while the dialog is showing, so repeated calls do nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mivevex_dialog_nea_rightbutton:
                this.dismiss();
                break;
        }
    }

}
