package com.evvonix.rechargelibrary.adapter;

/**
 * "投诉" on a row of the complaint order list: the order's card, amount (cents), order number,
 * pay time and list index.
 */
public interface ComplaintInterface {
	public void onComplaint(String cardNum, String money, String orderNum, String time, int position);
}
