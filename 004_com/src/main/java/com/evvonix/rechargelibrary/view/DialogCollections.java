/*
 * One reusable dialog that switches between four panels: a progress bar, a single return button, a
 * two-button recharge-failure prompt and a two-button code entry field. Each show method hides the
 * panels it does not need, sets button labels where needed and then shows the dialog. Callers
 * therefore set the title and text first and then call one show method. A button tap closes the
 * dialog if it is showing and then reports to an optional DialogListener; both the return and
 * positive buttons report positive.
 */
package com.evvonix.rechargelibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

public class DialogCollections extends Dialog {

    private Button btn_negative, btn_positive,btn_return;
    private LinearLayout layout_progressBar,layout_btn,layout_return;
    private TextView dialog_title, dialog_text;
    private EditText input_mac;
    private ProgressBar progressBar;
    /**
     * May stay null. Every button still closes the dialog without it.
     */
    private DialogListener listener;

    public DialogCollections(Context context) {
        // The style and every view id come from CPResourceUtil by resource name, so renaming a
        // resource means changing these strings.
        super(context, CPResourceUtil.getStyleId(context, "Lntsdk_CustomDialog"));
        // Touching outside does not close the dialog; only a button or the back key does.
        super.setCanceledOnTouchOutside(false);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = mInflater.inflate(CPResourceUtil.getLayoutId(context, "lntsdk_collections_dialog"), null);
        // Alpha 150 of 255 makes the root background partly transparent.
        layout.getBackground().setAlpha(150);
        btn_negative = (Button) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_dialog_negative"));
        btn_positive = (Button) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_dialog_positive"));
        btn_return = (Button) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_dialog_return"));
        dialog_title = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_dialog_title"));
        dialog_text = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_dialog_text"));
        progressBar = (ProgressBar) layout.findViewById(CPResourceUtil.getId(context, "progress"));
        layout_progressBar = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_dialog_progress"));
        layout_btn = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_layout_btn"));
        layout_return = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_layout_return"));
        input_mac = (EditText) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_connect_input_mac"));
        // Wires the three buttons once. The listener field is read at click time, so
        // setDialogListener may be called before or after this.
        setListener();
        setContentView(layout);
    }

    /**
     * 显示progressBar 布局
     */
    public void showProgressBar() {
        // Only the progress panel stays visible. setprogressBar can move the bar while the dialog
        // is showing.
        this.layout_progressBar.setVisibility(View.VISIBLE);
        this.layout_btn.setVisibility(View.GONE);
        this.layout_return.setVisibility(View.GONE);
        input_mac.setVisibility(View.GONE);
        super.show();
    }
    /**
     * 传入progressbar的进度
     */
    public void setprogressBar(int progress){
        progressBar.setProgress(progress);
    }
    /**
     * 显示返回按钮布局
     */
    public void showReturnDialog() {
        // Shows only the return button, whose label comes from setDialogReturnBtn.
        this.layout_return.setVisibility(View.VISIBLE);
        this.layout_progressBar.setVisibility(View.GONE);
        this.layout_btn.setVisibility(View.GONE);
        input_mac.setVisibility(View.GONE);
        super.show();
    }

    /**
     * 显示充值失败弹窗
     */
    public void showRechargeFail(){
        this.layout_return.setVisibility(View.GONE);
        this.layout_progressBar.setVisibility(View.GONE);
        this.layout_btn.setVisibility(View.VISIBLE);
        input_mac.setVisibility(View.GONE);
        // The failure prompt and showInputMac share these two buttons. Each writes its own labels,
        // and the last labels written stay until one of them runs again.
        btn_negative.setText("订单补充");
        btn_positive.setText("客服投诉");
        super.show();
    }
    /**
     * 输入验证码
     */
    public void showInputMac(){
        this.layout_return.setVisibility(View.GONE);
        this.layout_progressBar.setVisibility(View.GONE);
        this.layout_btn.setVisibility(View.VISIBLE);
        // This is the only mode that shows the input field. Read its contents with getInputMac
        // once positive fires.
        input_mac.setVisibility(View.VISIBLE);
        btn_negative.setText("取消");
        btn_positive.setText("确定");
        super.show();
    }
    private void setListener() {
        /**
         * 取消
         */
        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes first and then reports, so the listener runs with the dialog already
                // dismissed.
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) listener.negative();
            }
        });
        /**
         * 确定按钮
         */
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) listener.positive();
            }
        });
        /**
         * 返回按钮 监听
         */
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowing()) {
                    dismiss();
                }
                // The return button fires the same no-argument positive callback as the confirm
                // button.
                if (listener != null) listener.positive();
            }
        });
    }

    public void setDialogText(String text) {
        dialog_text.setText(text);
        // Centres the text horizontally. setDialogTextGravity sets the same text but left-aligned.
        dialog_text.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setDialogTextGravity(String text){
        dialog_text.setText(text);
        dialog_text.setGravity(Gravity.LEFT);
    }
    public void setDialogTitle(String title) {
        dialog_title.setText(title);
    }

    public void setDialogReturnBtn(String text) {
        btn_return.setText(text);
    }
    public String getInputMac(){
        // Surrounding whitespace is trimmed, so a blank field gives an empty string.
        return input_mac.getText().toString().trim();
    }
    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }
}
