package com.evvonix.rechargelibrary.view;

/**
 * The year and month (1 to 12, not padded) picked in DialogSelectMonth.
 */
public interface SelectMonthDialogListener {
	void selectMonth(String year, String month);
}
