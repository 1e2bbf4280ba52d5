/*
 * Binds complaint query results to expandable rows, using a ViewHolder so that recycled rows are
 * refilled rather than rebuilt. Each row's fields are read from string-valued map keys, and a null
 * or the text "null" is shown as "-". A per-map "viewState" flag decides whether the detail
 * section is shown. Clicking the row's header layout flips that flag between "0" and "1" in the
 * map itself and calls notifyDataSetChanged, so the next getView call shows or hides the section.
 * Because the state lives in the data maps, it survives view recycling.
 */
package com.evvonix.rechargelibrary.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

import java.util.List;
import java.util.Map;

public class ComplaintQueryInfoAdapter extends BaseAdapter {
    private Context context;
    /**
     * May be null, in which case getCount reports 0. The adapter writes viewState entries into
     * these maps in place, so the caller's maps change too.
     */
    private List<Map<String, Object>> list;

    public ComplaintQueryInfoAdapter(Context context, List<Map<String, Object>> list){
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? 0 : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row looks up every view once; a recycled row reuses the holder from its tag, which
        // is set at the end of this method on both paths.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    CPResourceUtil.getLayoutId(context, "lntsdk_item_complaint_select"), null);
            viewHolder.card_num = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_card_num"));
            viewHolder.state = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_state"));
            viewHolder.time = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_dotime"));
            viewHolder.addrecharge_order_num = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_addrecharge_order"));
            viewHolder.recharge_money = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_recharge_money"));
            viewHolder.recharge_time = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_recharge_time"));
            viewHolder.dotype = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_dotype"));
            viewHolder.addrecharge_card_num = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_addrecharge_num"));
            viewHolder.contact = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_contact"));
            viewHolder.contact_tel = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_contect_tel"));
            viewHolder.doinfo = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_doinfo"));
            viewHolder.describe = (TextView) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_compalint_select_describe"));
            viewHolder.layout_view = (LinearLayout) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_view"));
            viewHolder.layout_info = (LinearLayout) convertView
                    .findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_layout"));
            viewHolder.layout_info_view = (LinearLayout)convertView.findViewById(CPResourceUtil.getId(context, "lntsdk_complaint_select_info_view"));
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Attached on every bind, fresh or recycled, so the click listener captures this call's
        // position instead of the one the recycled row last showed.
        setListener(viewHolder, position);
        
        // Odd positions are white and even positions tinted, striping the list.
        if (position % 2 == 1) {
            viewHolder.layout_view.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            viewHolder.layout_view.setBackgroundColor(Color.parseColor("#97d4be"));
        }

        // Each value is cast to String, so every field in the map must be a String or null;
        // setNotNull then swaps null for "-".
        String card_num = (String) list.get(position).get("cardnum");
        card_num = setNotNull(card_num);
        String state = (String) list.get(position).get("status");
        state = setNotNull(state);
        String rectime = (String) list.get(position).get("rectime");
        rectime = setNotNull(rectime);

        String addrecharge_order_num = (String) list.get(position).get("norderid");
        addrecharge_order_num = setNotNull(addrecharge_order_num);
        String recharge_money = (String) list.get(position).get("chargeamt");
        recharge_money = setNotNull(recharge_money);

        String recharge_time = (String) list.get(position).get("chargetime");
        recharge_time = setNotNull(recharge_time);
        String dotype = (String) list.get(position).get("handletype");
        dotype = setNotNull(dotype);
        String addrecharge_card_num = (String) list.get(position).get("destcardnum");
        addrecharge_card_num = setNotNull(addrecharge_card_num);
        String contact = (String) list.get(position).get("customername");
        contact = setNotNull(contact);
        String contact_tel = (String) list.get(position).get("phone");
        contact_tel = setNotNull(contact_tel);

        String doinfo = (String) list.get(position).get("handlemsg");
        doinfo = setNotNull(doinfo);

        String describe = (String) list.get(position).get("descripts");
        describe = setNotNull(describe);
        // viewState skips setNotNull and must be present in every map, or the equals below throws.
        String viewState = (String) list.get(position).get("viewState");

        viewHolder.card_num.setText(card_num);
        
        viewHolder.state.setText(state);

        viewHolder.time.setText(rectime);
 
        viewHolder.addrecharge_order_num.setText(addrecharge_order_num);

        // The amount is shown as stored, with the 元 suffix and without dividing by 100.
        viewHolder.recharge_money.setText(recharge_money + "元");

        viewHolder.recharge_time.setText(recharge_time);
        viewHolder.dotype.setText(dotype);
        // show only the last 10 digits of the card number
        if (addrecharge_card_num.length() > 10) {
            // Keeps the last 10 characters, e.g. a 19-character number becomes substring(9, 19);
            // the "-" placeholder and shorter values pass through unchanged.
            addrecharge_card_num = addrecharge_card_num.substring(
                    addrecharge_card_num.length() - 10, addrecharge_card_num.length());
        }
        viewHolder.addrecharge_card_num.setText(addrecharge_card_num);
        viewHolder.contact.setText(contact);
        viewHolder.contact_tel.setText(contact_tel);
        viewHolder.doinfo.setText(doinfo);
        viewHolder.describe.setText(describe);
        // Both branches must set visibility because a recycled row keeps whatever the previous
        // item left, so skipping either branch would show or hide the section for the wrong item.
        if (viewState.equals("0")) {
            viewHolder.layout_info_view.setVisibility(View.GONE);
        }else {
        	 viewHolder.layout_info_view.setBackgroundColor(Color.parseColor("#E8E8E8"));
          viewHolder.layout_info_view.setVisibility(View.VISIBLE);
		}
        // Stored on every bind so a recycled row can find its holder; on reuse this stores the
        // same holder again.
        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Caches one row's views so that a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        private TextView card_num;
        private TextView state;
        private TextView time;

        private TextView addrecharge_order_num;
        private TextView recharge_money;
        private TextView recharge_time;

        private TextView dotype;
        private TextView addrecharge_card_num;
        private TextView contact;
        private TextView contact_tel;

        private TextView doinfo;
        private TextView describe;
        private LinearLayout layout_info;
        private LinearLayout layout_view;
        private LinearLayout layout_info_view;

    }

    // toggles the detail view of the clicked item
    private void setListener(ViewHolder viewHolder, final int position) {
        // The guard makes the call do nothing for a null holder; getView always passes a non-null
        // one.
        if (viewHolder != null) {
            viewHolder.layout_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag in the data map rather than in the view, then refreshes the
                    // list so getView redraws the visible rows with the new state; viewState must
                    // be non-null here, since toString is called on it.
                    if (list.get(position).get("viewState").toString().equals("0")) {
                        list.get(position).put("viewState", "1");
                    }else {
                    	list.get(position).put("viewState", "0");
					}
                    ComplaintQueryInfoAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Maps both a real null and the literal text "null" to "-", so every shown field has some
     * text; any other value, including an empty string, passes through unchanged.
     */
    private String setNotNull(String str) {
        if (str == null || str.equals("null")) {
            str = "-";
        }
        return str;
    }

}
