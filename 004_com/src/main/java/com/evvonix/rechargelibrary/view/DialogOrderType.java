/*
 * Option dialog for choosing an order type, shown in one of two modes. dialogShow marks either the
 * recharge row or the pay row with the blue image and greys the other. dialogOrderTypeShow instead
 * shows the watch section, relabels five text views and greys every option image. A tap on any
 * option row reports one callback to an optional OrderTypeDialogListener and then closes the
 * dialog. Both show methods hide the oma section, and the linklove row changes only through
 * setLinkLoveVisibility.
 */
package com.evvonix.rechargelibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

public class DialogOrderType extends Dialog {

    /**
     * The show methods hide or show layout_watch, while the watch click listener sits on
     * layout_watch_view.
     */
    private LinearLayout layout_recharge_success, layout_pay_success,layout_watch,layout_watch_view,layout_oma,layout_linklove;
    private OrderTypeDialogListener listener;
    private ImageView img_recharge, img_pay,img_watch,img_oma,img_linklove;
    private TextView text_one, text_two,text_three,text_four,text_five,text_title;
    /**
     * Kept so the show methods can look up drawables after construction.
     */
    private Context context;
    public DialogOrderType(Context context) {
        super(context, CPResourceUtil.getStyleId(context, "Lntsdk_CustomDialog"));
        this.context=context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = mInflater.inflate(CPResourceUtil.getLayoutId(context, "lntsdk_complaint_order_type_pop"), null);
        layout_recharge_success = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_layout_recharge_success"));
        layout_pay_success = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_layout_pay_success"));
        layout_watch = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_order_type_watch_recharge"));
        layout_watch_view = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_layout_pay_success_watch"));
        img_recharge = (ImageView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_img_recharge_success"));
        img_pay = (ImageView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_img_pay_success"));
        img_watch = (ImageView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_img_pay_success_watch"));
        text_one = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_order_type_text_one"));
        text_two = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_order_type_text_two"));
        text_three = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_order_type_text_three"));
        text_four = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_order_type_text_four"));
        text_five = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_order_type_text_five"));
        text_title = (TextView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_order_type_title"));
        layout_oma = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_layout_pay_success_oma"));
        img_oma = (ImageView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_img_pay_success_oma"));
        layout_linklove = (LinearLayout) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_layout_pay_success_linklove"));
        img_linklove = (ImageView) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_img_pay_success_linklove"));
        setListener();
        setContentView(layout);
    }
    //显示原来的布局
    public void dialogShow(String type) {
        // Hides the watch and oma sections and restores the first two labels, which
        // dialogOrderTypeShow overwrites.
        layout_watch.setVisibility(View.GONE);
        layout_oma.setVisibility(View.GONE);
        text_one.setText("充值成功");
        text_two.setText("支付成功");
        // type must not be null, since equals is called on it. "recharge" highlights the recharge
        // row and "pay" the pay row; any other value greys both. For example, "pay" sets img_pay
        // blue and img_recharge grey.
        if (type.equals("recharge")) {
            img_recharge.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_blue"));
            img_pay.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        } else if (type.equals("pay")) {
            img_pay.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_blue"));
            img_recharge.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        } else {
            img_pay.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
            img_recharge.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        }
        this.show();
    }

    //显示订单类型选择弹窗
    public void dialogOrderTypeShow(){
        // Makes the watch section visible and writes all five labels.
        layout_watch.setVisibility(View.VISIBLE);
        layout_oma.setVisibility(View.GONE);
        text_one.setText("NFC充值");
        text_two.setText("刷刷手环");
        text_three.setText("握奇手环");
        text_four.setText("内卡充值");
        text_five.setText("手环充值");
        // Every option image is reset to grey, so no row appears preselected.
        img_recharge.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        img_pay.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        img_watch.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        img_oma.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        img_linklove.setBackgroundResource(CPResourceUtil.getDrawableId(context, "lntsdk_healthy_hui"));
        this.show();
    }

    private void setListener() {
        /**
         * 充值成功按键
         */
        layout_recharge_success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before dismiss here, the reverse of the order
                // DialogCollections uses.
                if (listener != null) listener.rechargeSuccess();
                dismiss();
            }
        });
            /**
             * 支付成功按键
             */
            layout_pay_success.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.orderPaySuccess();
                    dismiss();
                }
            });
        /**
         * 手环选项按键
         */
        layout_watch_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on layout_watch_view report watch().
                if (listener != null) listener.watch();
                dismiss();
            }
        });
        layout_oma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.oma();
                dismiss();
            }
        });
        layout_linklove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.linkLove();
                dismiss();
            }
        });
    }
    /**
     * 控制linklove选项的显示
     */

    public void setLinkLoveVisibility(boolean flag){
        // Neither show method touches this row, so the last value set here carries over to later
        // shows.
        if(flag){
            layout_linklove.setVisibility(View.VISIBLE);
        }else {
            layout_linklove.setVisibility(View.GONE);
        }
    }
    public void setDialogTitle(String title){
        text_title.setText(title);
    }
    /**
     * Read at click time, so it may be set before or after the dialog is shown.
     */
    public void setDialogListener(OrderTypeDialogListener listener){
        this.listener=listener;
    }
}
