package com.evvonix.rechargelibrary.entity;

import java.util.Arrays;

/**
 * 充值初始化实体
 *
 */
public class RechargeInit{
	private String cpu_loadInit_status; //交易状态
	private String cpu_loadInit_errmsg; //错误描述
	private String cpu_loadInit_timestamp; //返回时间戳
	private String cpu_loadInit_pki; //服务器秘钥密文
	private String cpu_loadInit_serial; //服务器后8位流水号
	/**
	 * Only the init response carries an order number. The Recharge entity has no matching field.
	 */
	private String cpu_loadInit_order; //订单号
	private String cpu_loadInit_toreader; //返回-读卡器调用参数密文
	private String cpu_loadInit_mac; //返回mac
	
	/**
	 * Decrypted req_info as an array of strings. It may stay null when no setter has been called.
	 */
	private String[] cpu_loadInit_reqinfo_json; //req_info解密后获取的json串
	
	
	
	@Override
	public String toString() {
		// Arrays.toString lists the array elements and prints null for a null array. The other
		// fields print as they are, including null.
		return "RechargeInit ["
				+ "cpu_loadInit_timestamp=" + cpu_loadInit_timestamp
				+ ", cpu_loadInit_status=" + cpu_loadInit_status
				+ ", cpu_loadInit_errmsg=" + cpu_loadInit_errmsg
				+ ", cpu_loadInit_pki=" + cpu_loadInit_pki
				+ ", cpu_loadInit_serial=" + cpu_loadInit_serial
				+ ", cpu_loadInit_order=" + cpu_loadInit_order
				+ ", cpu_loadInit_toreader=" + cpu_loadInit_toreader
				+ ", cpu_loadInit_mac=" + cpu_loadInit_mac
				+ ", cpu_loadInit_reqinfo_json=" + Arrays.toString(cpu_loadInit_reqinfo_json)
				+ "]";
	}
	
	/**
	 * @return the timestamp
	 */
	public String getCpu_loadInit_timestamp() {
		return cpu_loadInit_timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setCpu_loadInit_timestamp(String timestamp) {
		this.cpu_loadInit_timestamp = timestamp;
	}
	/**
	 * @return the status
	 */
	public String getCpu_loadInit_status() {
		return cpu_loadInit_status;
	}
	/**
	 * @param status the status to set
	 */
	public void setCpu_loadInit_status(String status) {
		this.cpu_loadInit_status = status;
	}
	/**
	 * @return the errmsg
	 */
	public String getCpu_loadInit_errmsg() {
		return cpu_loadInit_errmsg;
	}
	/**
	 * @param errmsg the errmsg to set
	 */
	public void setCpu_loadInit_errmsg(String errmsg) {
		this.cpu_loadInit_errmsg = errmsg;
	}
	/**
	 * @return the pki
	 */
	public String getCpu_loadInit_pki() {
		return cpu_loadInit_pki;
	}
	/**
	 * @param pki the pki to set
	 */
	public void setCpu_loadInit_pki(String pki) {
		this.cpu_loadInit_pki = pki;
	}
	/**
	 * @return the cpu_loadInit_serial
	 */
	public String getCpu_loadInit_serial() {
		return cpu_loadInit_serial;
	}
	/**
	 * @param cpu_loadInit_serial the cpu_loadInit_serial to set
	 */
	public void setCpu_loadInit_serial(String cpu_loadInit_serial) {
		this.cpu_loadInit_serial = cpu_loadInit_serial;
	}
	/**
	 * @return the cpu_loadInit_order
	 */
	public String getCpu_loadInit_order() {
		return cpu_loadInit_order;
	}
	/**
	 * @param cpu_loadInit_order the cpu_loadInit_order to set
	 */
	public void setCpu_loadInit_order(String cpu_loadInit_order) {
		this.cpu_loadInit_order = cpu_loadInit_order;
	}
	/**
	 * @return the toreader
	 */
	public String getCpu_loadInit_toreader() {
		return cpu_loadInit_toreader;
	}
	
	/**
	 * @param toreader the toreader to set
	 */
	public void setCpu_loadInit_toreader(String toreader) {
		this.cpu_loadInit_toreader = toreader;
	}
	
	/**
	 * @return the mac
	 */
	public String getCpu_loadInit_mac() {
		return cpu_loadInit_mac;
	}
	/**
	 * @param mac the mac to set
	 */
	public void setCpu_loadInit_mac(String mac) {
		this.cpu_loadInit_mac = mac;
	}
	/**
	 * @return the cpu_loadInit_reqinfo_json
	 */
	public String[] getCpu_loadInit_reqinfo_json() {
		// Returns the stored array, not a copy. Edits to its elements affect this object.
		return cpu_loadInit_reqinfo_json;
	}
	/**
	 * @param cpu_loadInit_reqinfo_json the cpu_loadInit_reqinfo_json to set
	 */
	public void setCpu_loadInit_reqinfo_json(String[] cpu_loadInit_reqinfo_json) {
		// Stores the given reference directly. The caller and this object then share one array.
		this.cpu_loadInit_reqinfo_json = cpu_loadInit_reqinfo_json;
	}

	
}
