/*
 * Binds a list of order maps to complaint-list rows, showing the last map first. Each getView call
 * inflates a new row, fills its text from one map, divides the stored amount by 100 for display
 * and turns the two-digit order step into a label. A bc_button click writes the order's fields
 * into LNTReData's static fields and sends message 12, carrying the map index, to the caller's
 * Handler. A ts_button click passes the same fields and index to the ComplaintInterface callback.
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

public class ComplaintOrderAdapter extends BaseAdapter {

    static Dialog dialog;
    private List<Map<String, Object>> listItems;
    private LayoutInflater listContainer;
    private Context context;
    private boolean bc_button_ok = false;
    /**
     * Target for bc_button clicks; each click posts a message with what 12 to it.
     */
    private Handler mHandler;
    /**
     * Both fields are overwritten by every getView call, so after binding they hold only the last
     * row's values; the click handlers therefore recompute their index from listSize and their own
     * position.
     */
    private int index;
    private int listSize;
    /**
     * Called directly by every ts_button click, so it must be non-null.
     */
    private ComplaintInterface complaintInterface;


    public ComplaintOrderAdapter(Context context, List<Map<String, Object>> data, Handler mHandler, ComplaintInterface complaintInterface) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        this.listItems = data;
        this.mHandler = mHandler;
        this.complaintInterface = complaintInterface ;
    }

    public int getCount() {
        // The list given to the constructor must be non-null, or this throws.
        return listItems.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Ignores convertView and inflates a fresh row each time, so every visibility and listener set
     * here starts from the layout's defaults rather than from a recycled row.
     */
    @SuppressLint("ViewHolder")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int selectID = position;
        final ListBCItem listBCItem = new ListBCItem();
        convertView = listContainer.inflate(CPResourceUtil.getLayoutId(context, "lntsdk_item_complaint_"), null);
        listBCItem.orderseq = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_orderseq"));
        listBCItem.logiccardnum = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_logiccardnum"));
        listBCItem.paytime = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_paytime"));
        listBCItem.operate = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_operate"));
        listBCItem.amount = (TextView) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_amount"));
        listBCItem.ts_button = (Button) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_ts_button"));
        listBCItem.bc_button = (Button) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_bc_button"));
        listBCItem.layout_view = (LinearLayout) convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_layout_view"));

        convertView.setTag(listBCItem);

        // Odd positions get a white background and even positions the tinted color, striping the
        // list.
        if (position % 2 == 1) {
            listBCItem.layout_view.setBackgroundColor(Color.parseColor("#ffffff"));


        } else {

            listBCItem.layout_view.setBackgroundColor(Color.parseColor("#97d4be"));

        }
        // listSize is kept for the click handlers below; the reversed index pairs position 0 with
        // map 4 when there are 5 maps, and position 4 with map 0.
        listSize = listItems.size();
        // items are shown in reverse order
        index = listItems.size() - position - 1;
        // Each map must hold a non-null orderstep and a numeric amount string, or the equals and
        // parseDouble calls below throw.
        final String orderseq = (String) listItems.get(index).get("orderseq");
        final String logiccardnum = (String) listItems.get(index).get("logiccardnum");
        final String paytime = (String) listItems.get(index).get("paytime");
        final String amount = (String) listItems.get(index).get("amount");
        String operate = (String) listItems.get(index).get("operate");
        String orderstep = (String) listItems.get(index).get("orderstep");// 订单步骤
        String step = orderstep;
        // 01:提交订单
        // 02:已支付
        // 03:充值完成
        // 04:充值成功
        // 05:已清算
        if (orderstep.equals("01")) {
            step = "提交";
            bc_button_ok = false;
        } else if (orderstep.equals("02")) {
            step = "已支付";
            // Only steps 02 and 04 change bc_button: 02 shows it, and 04 hides it while keeping
            // its space; other steps keep the inflated layout's visibility.
            listBCItem.bc_button.setVisibility(View.VISIBLE);
            bc_button_ok = true;
        } else if (orderstep.equals("03")) {
            step = "充值完成";
            bc_button_ok = false;
        } else if (orderstep.equals("04")) {
            step = "充值成功";
            listBCItem.bc_button.setVisibility(View.INVISIBLE);
            bc_button_ok = false;
        } else if (orderstep.equals("05")) {
            step = "已清算";
            bc_button_ok = false;
        }
        // The stored amount is divided by 100 for display, e.g. "1500" becomes 15.0, which
        // formatAmount formats before the 元 suffix is added.
        final Double cost = (Double.parseDouble(amount)) / 100;

        listBCItem.orderseq.setText(orderseq);
        listBCItem.logiccardnum.setText(logiccardnum);
        listBCItem.paytime.setText(paytime);
        listBCItem.amount.setText(LNTReData.formatAmount(cost) + " 元");
        listBCItem.operate.setText(step);
        listBCItem.ts_button.setBackgroundResource(context.getResources().getIdentifier("lntsdk_lan_cheng_o", "drawable", context.getPackageName()));
        listBCItem.bc_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recomputed from listSize and this row's position so the message carries the map
                // index this row showed, e.g. 4 for position 0 of 5 maps.
                int index = listSize - position - 1;
                // The order's seq, its raw amount truncated to int and its card number are stored
                // in LNTReData's static fields before the message is sent, so they are already set
                // when message 12 is handled.
                LNTReData.createAutoLoadOrder_order = orderseq;
                LNTReData.cz_cost = (int) (Double.parseDouble(amount));
                LNTReData.order_ljid = logiccardnum;
                // 发送Handler消息
                Message msg = new Message();
                msg.what = 12;
                msg.obj = index;
                mHandler.sendMessage(msg);

            }

        });
        listBCItem.ts_button.setOnClickListener(new View.OnClickListener() {

            @Override
            //投诉
            public void onClick(View v) {
                int index = listSize - position - 1;
                // Passes the raw amount string, not the divided cost, along with the reversed map
                // index.
                complaintInterface.onComplaint( logiccardnum, amount, orderseq,paytime,index);
            }
        });

        return convertView;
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
        Button bc_button;
        Button ts_button;
        LinearLayout layout_view;
    }


}
