/*
 * Shows a dialog with a grid of the twelve months under a year label, and reports a picked year
 * and month to the registered listener before it closes. The user can step the year back freely,
 * but forward no further than the current year. The constructor builds the grid and wires the
 * listeners. The shared year field drives the label, the item-click checks and which cells the
 * adapter colours, and each year change calls notifyDataSetChanged so the grid redraws. The
 * current date is read afresh from Calendar on every check.
 */
package com.evvonix.rechargelibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DialogSelectMonth extends Dialog {
	private GridView gv_select_month;
	private MonthAdapter monthAdapter;
	private Context context;
	private List<String> list;
	private TextView data_text;
	private ImageView premonth_button;
	private ImageView nextmonth_button;
	/**
	 * Year shown and used in every selection check; it starts at the current year, and the next
	 * button never raises it past that.
	 */
	private int year;
	private SelectMonthDialogListener listener;

	public DialogSelectMonth(Context contexts) {
		super(contexts, CPResourceUtil.getStyleId(contexts,
				"Lntsdk_CustomDialog"));
		context = contexts;
		LayoutInflater inflater = (LayoutInflater) contexts
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(CPResourceUtil.getLayoutId(contexts,
				"lntsdk_dialog_select_month"), null);

		gv_select_month = (GridView) layout.findViewById(CPResourceUtil.getId(
				contexts, "lntsdk_gv_select_month"));
		premonth_button = (ImageView) layout.findViewById(CPResourceUtil.getId(
				contexts, "lntsdk_premonth_button"));
		nextmonth_button = (ImageView) layout.findViewById(CPResourceUtil
				.getId(contexts, "lntsdk_nextmonth_button"));
		data_text = (TextView) layout.findViewById(CPResourceUtil.getId(
				contexts, "lntsdk_date_text"));
		year = getYear();
		data_text.setText(year + "");
		// Items are the strings "1" to "12", so a cell's position is its month minus one.
		list = new ArrayList<String>();
		for (int i = 1; i < 13; i++) {
			list.add(String.valueOf(i));
		}
		monthAdapter = new MonthAdapter(context, list);
		gv_select_month.setAdapter(monthAdapter);
		setGvListener();
		setContentView(layout);
	}

	private void setGvListener() {
		premonth_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				year--;
				data_text.setText(year + "");
				monthAdapter.notifyDataSetChanged();
			}
		});
		nextmonth_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stepping forward stops at the current year, so future years are never shown.
				if (year < getYear()) {
					year++;
					data_text.setText(year + "");
					monthAdapter.notifyDataSetChanged();
				}
			}
		});
		gv_select_month.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The month comes back as its string, e.g. "7" at position 6, and the year is
				// passed as a string too.
				String item = (String) parent.getAdapter().getItem(position);

				if (year < getYear()) {
					if (listener != null) {
						listener.selectMonth("" + year, item);
					}
					dismiss();
				} else {
					// in the current year only months up to the present one can be chosen
					if (position < getMonth()) {
						if (listener != null) {
							listener.selectMonth("" + year, item);
						}
						dismiss();
					}
				}
			}
		});
	}

	public void setDialogListener(SelectMonthDialogListener listener) {
		this.listener = listener;
	}

	class MonthAdapter extends ArrayAdapter<String> {

		public MonthAdapter(Context context, List<String> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh view is inflated on every call without reusing convertView, so a cell never
			// keeps a colour set for another position.
			TextView text = (TextView) LayoutInflater.from(getContext())
					.inflate(CPResourceUtil.getLayoutId(context,
							"lntsdk_item_select_month"), null);
			text.setText(getItem(position) + "月");
			if (year < getYear()) {

			} else {
				// In the current year, months after the present one get a different text colour;
				// the rest keep the layout's default.
				if (position < getMonth()) {

				} else {
					text.setTextColor(0xff42444e);
				}
			}

			return text;

		}

	}

	private int getMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so March gives 2 and this returns 3.
		int mMonth = c.get(Calendar.MONTH);
		return mMonth + 1;
	}

	private int getYear() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR);
	}

}
