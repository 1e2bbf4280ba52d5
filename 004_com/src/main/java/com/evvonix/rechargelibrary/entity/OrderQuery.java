package com.evvonix.rechargelibrary.entity;

/**
 * 查询订单返回
 */
public class OrderQuery {

	/**
	 * Field names start with an upper-case letter, unlike the other entities. Anything that
	 * matches these names as text must use this exact case.
	 */
	private String OrderQuery_status; //交易状态
	private String OrderQuery_errmsg; //错误描述
	private String OrderQuery_timestamp; //返回时间戳
	private String OrderQuery_order; //订单号
	
	private String OrderQuery_physicscardnum; //物理卡号
	private String OrderQuery_logiccardnum; //逻辑卡号
	/**
	 * The amount is kept as text. No unit or number format is enforced here, so callers must parse
	 * it themselves.
	 */
	private String OrderQuery_chargeamt; //充值金额
	private String OrderQuery_mac; //返回mac
	/**
	 * Step values stay as strings, so checks must compare against "1" or "2" as text, not as
	 * numbers.
	 */
	private String OrderQuery_step; //状态  1已完成（未充值），2充值完成，待上报。
	
	
	/**
	 * Card numbers and amount print together with status. Null fields appear as null.
	 */
	@Override
	public String toString() {
		return "OrderQuery ["
				+ "OrderQuery_timestamp=" + OrderQuery_timestamp
				+ ", OrderQuery_status=" + OrderQuery_status
				+ ", OrderQuery_errmsg=" + OrderQuery_errmsg
				+ ", OrderQuery_mac=" + OrderQuery_mac
				+ ", OrderQuery_order=" + OrderQuery_order
				+ ", OrderQuery_logiccardnum=" + OrderQuery_logiccardnum
				+ ", OrderQuery_physicscardnum=" + OrderQuery_physicscardnum
				+ ", OrderQuery_chargeamt=" + OrderQuery_chargeamt
				+ ", OrderQuery_step=" + OrderQuery_step
				+ "]";
	}
	
	/**
	 * @return the timestamp
	 */
	public String getOrderQuery_timestamp() {
		return OrderQuery_timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setOrderQuery_timestamp(String timestamp) {
		this.OrderQuery_timestamp = timestamp;
	}
	/**
	 * @return the status
	 */
	public String getOrderQuery_status() {
		return OrderQuery_status;
	}
	/**
	 * @param status the status to set
	 */
	public void setOrderQuery_status(String status) {
		this.OrderQuery_status = status;
	}
	/**
	 * @return the errmsg
	 */
	public String getOrderQuery_errmsg() {
		return OrderQuery_errmsg;
	}
	/**
	 * @param errmsg the errmsg to set
	 */
	public void setOrderQuery_errmsg(String errmsg) {
		this.OrderQuery_errmsg = errmsg;
	}
	/**
	 * @return the order
	 */
	public String getOrderQuery_order() {
		return OrderQuery_order;
	}
	/**
	 * @param order the order to set
	 */
	public void setOrderQuery_order(String order) {
		this.OrderQuery_order = order;
	}
	/**
	 * @return the mac
	 */
	public String getOrderQuery_mac() {
		return OrderQuery_mac;
	}
	/**
	 * @param mac the mac to set
	 */
	public void setOrderQuery_mac(String mac) {
		this.OrderQuery_mac = mac;
	}
	/**
	 * @return the OrderQuery_logiccardnum
	 */
	public String getOrderQuery_logiccardnum() {
		return OrderQuery_logiccardnum;
	}
	/**
	 * @param orderQuery_logiccardnum the OrderQuery_logiccardnum to set
	 */
	public void setOrderQuery_logiccardnum(String orderQuery_logiccardnum) {
		// The parameter differs from the field only in its first letter's case, so this assigns
		// the field. A parameter with exactly the field's name would shadow it and assign to
		// itself.
		OrderQuery_logiccardnum = orderQuery_logiccardnum;
	}
	/**
	 * @return the OrderQuery_physicscardnum
	 */
	public String getOrderQuery_physicscardnum() {
		return OrderQuery_physicscardnum;
	}
	/**
	 * @param orderQuery_physicscardnum the OrderQuery_physicscardnum to set
	 */
	public void setOrderQuery_physicscardnum(String orderQuery_physicscardnum) {
		OrderQuery_physicscardnum = orderQuery_physicscardnum;
	}
	/**
	 * @return the OrderQuery_chargeamt
	 */
	public String getOrderQuery_chargeamt() {
		return OrderQuery_chargeamt;
	}
	/**
	 * @param orderQuery_chargeamt the OrderQuery_chargeamt to set
	 */
	public void setOrderQuery_chargeamt(String orderQuery_chargeamt) {
		OrderQuery_chargeamt = orderQuery_chargeamt;
	}
	/**
	 * @return the OrderQuery_step
	 */
	public String getOrderQuery_step() {
		return OrderQuery_step;
	}
	/**
	 * @param orderQuery_step the OrderQuery_step to set
	 */
	public void setOrderQuery_step(String orderQuery_step) {
		OrderQuery_step = orderQuery_step;
	}


	
}
