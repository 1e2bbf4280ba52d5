/*
 * Binds a list of order maps to rows in their given order, showing each order's sequence, card
 * number, pay time, amount and step label. Each getView call inflates a new row, divides the
 * stored amount by 100 for display and turns the two-digit step code into a label. Only orders at
 * step 02 get a bc_button with a click handler. That handler writes the order's fields into
 * LNTReData's static fields and sends message 12 to the caller's Handler. For every other step the
 * button is set to GONE.
 */
package com.evvonix.rechargelibrary.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.LNTReData;

import java.util.List;
import java.util.Map;

public class ListViewsAdapter extends BaseAdapter {

    static Dialog dialog;
    private List<Map<String, Object>> listItems;
    private LayoutInflater listContainer;
    private Context context;
    /**
     * Receives message 12 from each bc_button click; no list index is attached to the message.
     */
    private Handler mHandler;


    public ListViewsAdapter(Context context, List<Map<String, Object>> data, Handler mHandler) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        this.listItems = data;
        this.mHandler = mHandler;
    }

    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Ignores convertView and inflates a fresh row on every call, so each button's visibility and
     * listener start from the layout's defaults.
     */
    @SuppressLint("ViewHolder")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int selectID = position;
        final ListBCItem listBCItem = new ListBCItem();
        convertView = listContainer.inflate(CPResourceUtil.getLayoutId(context, "lntsdk_lsit_item"), null);
        listBCItem.orderseq = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_orderseq"));
        listBCItem.logiccardnum = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_logiccardnum"));
        listBCItem.paytime = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_paytime"));
        listBCItem.operate = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_operate"));
        listBCItem.amount = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_amount"));
        listBCItem.bc_button = (Button) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_bc_button"));
        listBCItem.layout_view = (LinearLayout) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_layout_view"));
        listBCItem.payway = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_payway"));
        convertView.setTag(listBCItem);


        // Odd positions are white and even positions tinted, striping the list.
        if (position % 2 == 1) {
            listBCItem.layout_view.setBackgroundColor(Color.parseColor("#ffffff"));

        } else {

            listBCItem.layout_view.setBackgroundColor(Color.parseColor("#97d4be"));

        }

        // Maps are read at the position directly, so list order is display order; orderstep and
        // amount must be non-null, and amount numeric, or the calls below throw.
        final String orderseq = (String) listItems.get(position).get("orderseq");
        final String logiccardnum = (String) listItems.get(position).get("logiccardnum");
        final String paytime = (String) listItems.get(position).get("paytime");
        final String amount = (String) listItems.get(position).get("amount");
        String operate = (String) listItems.get(position).get("operate");
        String orderstep = (String) listItems.get(position).get("orderstep");// 订单步骤
        final String ordertime = (String) listItems.get(position).get("ordertime");
        final String payway = (String) listItems.get(position).get("payway");// 支付方式
        String step = orderstep;
        // A local flag, so each row's button depends only on its own step; only step 02 sets it.
        boolean bc_button_ok = false;
        // 01:提交订单
        // 02:已支付
        // 03:充值完成
        // 04:充值成功
        // 05:已清算
        if (orderstep.equals("01")) {
            step = "提交";
        } else if (orderstep.equals("02")) {
            step = "已支付";
            bc_button_ok = true;
        } else if (orderstep.equals("03")) {
            step = "充值完成";
        } else if (orderstep.equals("04")) {
            step = "充值成功";
        } else if (orderstep.equals("05")) {
            step = "已清算";
        }
        // The stored amount is divided by 100, e.g. "1500" becomes 15.0 before formatAmount and
        // the 元 suffix.
        final Double cost = (Double.parseDouble(amount)) / 100;

        listBCItem.orderseq.setText(orderseq);
        listBCItem.logiccardnum.setText(logiccardnum);
        listBCItem.paytime.setText(paytime);
        listBCItem.amount.setText(LNTReData.formatAmount(cost) + " 元");
        listBCItem.operate.setText(step);

        // Step 02 rows get a drawable background, the 补充 text and the click handler, all set here
        // rather than taken from the layout.
        if (bc_button_ok == true) {
            listBCItem.bc_button.setBackgroundResource(context.getResources().getIdentifier("lntsdk_lan_cheng_o", "drawable", context.getPackageName()));
            listBCItem.bc_button.setText("补充");
            listBCItem.bc_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The fields go into LNTReData before the message is sent; cz_cost is the
                    // stored amount truncated to int, not the divided cost, e.g. "1500" gives
                    // 1500.
                    LNTReData.createAutoLoadOrder_order = orderseq;
                    LNTReData.cz_cost = (int) (Double.parseDouble(amount));
                    LNTReData.order_ljid = logiccardnum;
                    // 发送Handler消息
                    Message msg = new Message();
                    // Only what is set, so the order must be identified from the LNTReData fields
                    // written just above.
                    msg.what = 12;
                    mHandler.sendMessage(msg);

                }

            });
        } else {
            // Other steps get another background drawable and GONE, so the button takes no space
            // in the row.
            listBCItem.bc_button.setBackgroundResource(context.getResources()
                    .getIdentifier("lntsdk_background_hui_corner", "drawable", context.getPackageName()));
            listBCItem.bc_button.setVisibility(View.GONE);
        }

        return convertView;
    }

    private String getPayway(String parseString) {
        if (parseString.equals("TPAY")) {
        }
        return null;
    }

    public final class ListJlItem {
        public TextView sh_log_type;
        public TextView sh_log_cost;
        public TextView sh_log_date;
    }

    /**
     * Holds one row's views; it is set as the row's tag, but each getView call builds a new one.
     */
    public final class ListBCItem {
        public TextView orderseq;
        public TextView logiccardnum;
        public TextView paytime;
        public TextView operate;
        public TextView amount;
        public TextView payway;
        Button bc_button;
        LinearLayout layout_view;

    }


}
