/*
 * Shows a voice-input status dialog with a text line, a progress bar and a cancel image, and
 * toggleView switches it between two states. The constructor inflates the layout and keeps
 * references to the three views, so setContent and toggleView can be called at any time after
 * construction. dismiss only acts while the dialog is showing.
 */
package cn.mivevex.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivevex.doctor.R;

public class SpeakintDialog extends Dialog {

    private ProgressBar progressBar;

    private ImageView imageView;

    private TextView textView;

    private LayoutInflater inflater;

    public SpeakintDialog(Context context) {
        super(context, R.style.speaking_dialog);
        inflater = LayoutInflater.from(context);

        init();
    }

    private void init() {
        View view = inflater.inflate(R.layout.dialog_speaking, null);

        progressBar = (ProgressBar) view.findViewById(R.id.speaking_progressbar);
        imageView = (ImageView) view.findViewById(R.id.speaking_cancle);
        textView = (TextView) view.findViewById(R.id.speaking_tv);

        setContentView(view);
    }

    /**
     * remember dismiss method need isShowing judge
     */
    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * set tips Content
     *
     * @param msg tips Content
     */
    public void setContent(String msg) {
        textView.setText(msg);
    }

    /**
     * toggle UI
     *
     * @param isCancle
     */
    public void toggleView(boolean isCancle) {
        // true shows the cancel image on a tinted text background and hides the progress bar;
        // false does the opposite and clears the background that the true branch set.
        if (isCancle) {
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            textView.setBackgroundResource(R.color.background_speak_cancle);
        } else {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            textView.setBackgroundDrawable(null);
        }
    }
}
