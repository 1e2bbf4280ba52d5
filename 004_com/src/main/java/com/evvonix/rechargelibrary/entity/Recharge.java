package com.evvonix.rechargelibrary.entity;

import java.util.Arrays;

/**
 * 充值实体
 * 
 */
public class Recharge{
	private String cpu_load_status; //交易状态
	private String cpu_load_errmsg; //错误描述
	private String cpu_load_timestamp; //返回时间戳
	private String cpu_load_pki; //服务器秘钥密文
	private String cpu_load_serial; //服务器后8位流水号
	private String cpu_load_toreader; //读卡器调用参数密文
	private String cpu_load_mac; //返回mac
	
	/**
	 * Holds the decrypted req_info as an array of strings. Nothing here checks its length or
	 * contents.
	 */
	private String[] cpu_load_reqinfo_json; //req_info解密后获取的json串
	
	

	@Override
	public String toString() {
		// Arrays.toString prints each element of the array. A null array prints as null rather
		// than throwing.
		return "Recharge ["
				+ "cpu_load_timestamp=" + cpu_load_timestamp
				+ ", cpu_load_status=" + cpu_load_status
				+ ", cpu_load_errmsg=" + cpu_load_errmsg
				+ ", cpu_load_pki=" + cpu_load_pki
				+ ", cpu_load_serial=" + cpu_load_serial
				+ ", cpu_load_toreader=" + cpu_load_toreader
				+ ", cpu_load_mac=" + cpu_load_mac
				+ ", cpu_load_reqinfo_json=" + Arrays.toString(cpu_load_reqinfo_json)
				+ "]";
	}
	
	/**
	 * @return the timestamp
	 */
	public String getCpu_load_timestamp() {
		return cpu_load_timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setCpu_load_timestamp(String timestamp) {
		this.cpu_load_timestamp = timestamp;
	}
	/**
	 * @return the status
	 */
	public String getCpu_load_status() {
		return cpu_load_status;
	}
	/**
	 * @param status the status to set
	 */
	public void setCpu_load_status(String status) {
		this.cpu_load_status = status;
	}
	/**
	 * @return the errmsg
	 */
	public String getCpu_load_errmsg() {
		return cpu_load_errmsg;
	}
	/**
	 * @param errmsg the errmsg to set
	 */
	public void setCpu_load_errmsg(String errmsg) {
		this.cpu_load_errmsg = errmsg;
	}
	/**
	 * @return the pki
	 */
	public String getCpu_load_pki() {
		return cpu_load_pki;
	}
	/**
	 * @param pki the pki to set
	 */
	public void setCpu_load_pki(String pki) {
		this.cpu_load_pki = pki;
	}
	/**
	 * @return the cpu_load_serial
	 */
	public String getCpu_load_serial() {
		return cpu_load_serial;
	}

	/**
	 * @param cpu_load_serial the cpu_load_serial to set
	 */
	public void setCpu_load_serial(String cpu_load_serial) {
		this.cpu_load_serial = cpu_load_serial;
	}

	/**
	 * @return the toreader
	 */
	public String getCpu_load_toreader() {
		return cpu_load_toreader;
	}
	/**
	 * @param toreader the toreader to set
	 */
	public void setCpu_load_toreader(String toreader) {
		// The decrypted req_info has its own setter below.
		this.cpu_load_toreader = toreader;
	}
	/**
	 * @return the mac
	 */
	public String getCpu_load_mac() {
		return cpu_load_mac;
	}
	/**
	 * @param mac the mac to set
	 */
	public void setCpu_load_mac(String mac) {
		this.cpu_load_mac = mac;
	}
	/**
	 * @return the cpu_load_reqinfo_json
	 */
	public String[] getCpu_load_reqinfo_json() {
		// Returns the stored array itself. Changing its elements changes this object.
		return cpu_load_reqinfo_json;
	}
	/**
	 * @param cpu_load_reqinfo_json the cpu_load_reqinfo_json to set
	 */
	public void setCpu_load_reqinfo_json(String[] cpu_load_reqinfo_json) {
		// Keeps the caller's array reference without copying it. Later changes by the caller show
		// up here.
		this.cpu_load_reqinfo_json = cpu_load_reqinfo_json;
	}


	
}
