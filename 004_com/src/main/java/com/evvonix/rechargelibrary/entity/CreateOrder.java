package com.evvonix.rechargelibrary.entity;

import java.io.Serializable;

/**
 * Every field is a String, which keeps the class serializable; any new field must also be
 * serializable or be marked transient.
 */
public class CreateOrder implements Serializable{
	private String createOrder_status; //交易状态
	private String createOrder_errmsg; //错误描述
	private String createOrder_timestamp; //返回时间戳
	private String createOrder_mac; //返回mac
	private String createOrder_pki; //服务器秘钥密文
	/**
	 * Order number assigned by the server; the other entities carry the same kind of value in
	 * their own order fields.
	 */
	private String createOrder_order; //订单号
	
	
	
	@Override
	public String toString() {
		// Fields print in a different order from their declarations, with the timestamp first. A
		// null field prints as the text null.
		return "CreateOrder ["
				+ "createOrder_timestamp=" + createOrder_timestamp
				+ ", createOrder_status=" + createOrder_status
				+ ", createOrder_errmsg=" + createOrder_errmsg
				+ ", createOrder_pki=" + createOrder_pki
				+ ", createOrder_order=" + createOrder_order
				+ ", createOrder_mac=" + createOrder_mac
				+ "]";
	}
	/**
	 * @return the timestamp
	 */
	public String getCreateOrder_timestamp() {
		return createOrder_timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setCreateOrder_timestamp(String timestamp) {
		this.createOrder_timestamp = timestamp;
	}
	/**
	 * @return the status
	 */
	public String getCreateOrder_status() {
		return createOrder_status;
	}
	/**
	 * @param status the status to set
	 */
	public void setCreateOrder_status(String status) {
		this.createOrder_status = status;
	}
	/**
	 * @return the errmsg
	 */
	public String getCreateOrder_errmsg() {
		return createOrder_errmsg;
	}
	/**
	 * @param errmsg the errmsg to set
	 */
	public void setCreateOrder_errmsg(String errmsg) {
		this.createOrder_errmsg = errmsg;
	}
	/**
	 * @return the pki
	 */
	public String getCreateOrder_pki() {
		return createOrder_pki;
	}
	/**
	 * @param pki the pki to set
	 */
	public void setCreateOrder_pki(String pki) {
		this.createOrder_pki = pki;
	}
	/**
	 * @return the order
	 */
	public String getCreateOrder_order() {
		return createOrder_order;
	}
	/**
	 * @param order the order to set
	 */
	public void setCreateOrder_order(String order) {
		this.createOrder_order = order;
	}
	/**
	 * @return the mac
	 */
	public String getCreateOrder_mac() {
		return createOrder_mac;
	}
	/**
	 * @param mac the mac to set
	 */
	public void setCreateOrder_mac(String mac) {
		this.createOrder_mac = mac;
	}
	
	
}
