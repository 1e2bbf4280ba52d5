package com.evvonix.rechargelibrary.entity;

/**
 * 登录接口返回实体
 */
public class AppLogin{

	/**
	 * No getters or setters are declared, so these private fields cannot be read or set from other
	 * classes through normal calls.
	 */
	private String app_login_status; //交易状态
	private String app_login_errmsg; //错误描述
	private String app_login_timestamp; //返回时间戳
	private String app_login_pki; //服务器秘钥密文
	private String app_login_serial; //服务器后8位流水号
	private String app_login_key; //卡片标识信息
	private String app_login_toreader; //读卡器调用参数密文
	private String app_login_mac; //返回mac
	private String[] app_login_toreader_json; //app_login_toreader解密后获取的json串

}
