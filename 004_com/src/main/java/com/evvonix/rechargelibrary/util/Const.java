/*
 * Shared constants for the recharge flow: string keys that name request types, and int codes for
 * results and modes. The int codes fall into bands: 0 to 19 for request and payment results, 0x65
 * to 0x6D (101 to 109) for authorization, transfer and order-pay display, 0xC8 to 0xD1 (200 to
 * 209) for connection modes, and 0x12D to 0x137 (301 to 311) for watch results.
 */
package com.evvonix.rechargelibrary.util;

public class Const {

	/**
	 * Request type keys; each string value differs from every other one here, so any one key can
	 * be told apart from the rest.
	 */
	public static final String RECHARGE_REQUEST = "recharge_request";
	public static final String ORDERS_REQUEST = "orders_requesrt";
	public static final String ORDER_QUERY = "order_query";
	public static final String RECHARGE_INIT_BUSINESS = "recharge_init_business";
	public static final String RECHARGE_INIT = "recharge_init";
	public static final String RECHARGE_BUSINESS = "recharge_business";
	// 充值提交
	public static final String RECHARGE_SUBMIT = "recharge_submit";
	// 订单充值
	public static final String ORDER_RECHARGE = "order_recharge";
	public static final String ORDER_RECHARGE_QUERY = "order_recharge_query";

	// 投诉查询
	public static final String COMPLAINT_QUERY = "complaint_query";
	// 投诉提交
	public static final String COMPLAINT_SUBMIT = "complaint_submit";

	// 版本控制查询
	public static final String PAYCONTROL_QUERY = "paycontrol_query";

	// 应用注册
	public static final String APP_REGISTER = "app_register";

	/**
	 * Every int code in this class appears only once; for example, 0 to 19 are each used a single
	 * time. When adding a code, pick an unused number inside the matching band so it cannot
	 * collide with an existing one.
	 */
	public static final int RECHARGE_RETURN_CODE = 3;
	public static final int ORDERS_REQUEST_RETURN_CODE = 2;

	// 支付回调
	public static final int PAY_SUCCESS = 0;
	public static final int PAY_FAIL = 1;

	// 订单支付回调
	public static final int ORDER_PAY_SUCCESS = 5;
	public static final int ORDER_PAY_FAIL = 6;

	// 充值初始化01MC 返回码
	public static final int RECHARGE_INIT_BUSINESS_CODE = 7;
	// 充值MC初始化 返回码
	public static final int RECHARGE_INIT_CODE = 8;
	// 充值麦自卡业务 返回码
	public static final int RECHARGE_BUSINESS_CODE = 9;
	// 充值提交 返回码
	public static final int RECHARGE_SUBMIT_CODE = 4;

	// 订单充值 返回码
	public static final int ORDER_RECHARGE_CODE = 10;
	// 订单充值查询 返回码
	public static final int ORDER_RECHARGE_QUERY_CODE = 11;

	/**
	 * Codes 12 and 13 sit between the order recharge pair (10 and 11) and the complaint codes (14
	 * and 15), so the range from 0 to 19 has no gaps.
	 */
	public static final int ORDER_RECHARGE_INIT_CODE = 12;

	public static final int JSON_RETRUN_CODE = 13;

	// 查询投诉历史 返回码
	public static final int COMPLAINT_QUERY_RETURN = 14;

	// 提交投诉 返回码
	public static final int COMPLAINT_SUBMIT_RETURN = 15;

	// 网络连接异常返回
	public static final int INTENET_FAIL = 16;
	// 版本更新查询
	public static final int PAYCONTROL_VERSION_SUCCESS = 17;
	// 版本更新失败
	public static final int PAYCONTROL_VERSION_FAIL = 18;

	// 注册回调
	public static final int APP_REGISTER_CODE = 19;

	// 授权成功
	public static final int OPEN_SUCCESS = 0x65;
	
	// 授权失败
	public static final int OPEN_FAIL = 0x6a;

	// 传输指令成功
	public static final int TRANSMISSION_SUCCESS = 0x66;

	// 传输指令失败
	public static final int TRANSMISSION_FAIL = 0x67;

	// 终止交易成功
	public static final int CLOSE_SUCCESS = 0x68;

	// 终止交易失败
	public static final int CLOSE_FAIL = 0x69;

	/**
	 * ORDER_PAY_VISIBLE is 0x6C (108) and ORDER_PAY_GONE is 0x6B (107), the reverse of the order
	 * they are listed in, so refer to them by name and not by position.
	 */
	public static final int ORDER_PAY_VISIBLE = 0x6C;

	public static final int ORDER_PAY_GONE = 0x6B;

	// 启动OMA连接
	public static final int OMA_CONNECT = 0x6D;

	// 连接手表成功
	public static final int WATCH_CONNECT_SUCCESS = 0x12D;

	// 连接手表失败 
	public static final int WATCH_CONNECT_FAIL = 0x12E;
	
	// 获取手表设备号
	public static final int WATCH_GET_DEVICEID = 0x12F;
	
	// 传指令成功
	public static final int WATCH_TRANSMIT_SUCCESS= 0x130;

	// 传指令失败
	public static final int WATCH_TRANSMIT_FAIL= 0x131;
	
	// 查余额成功
	public static final int WATCH_QUERY_BALANCE_SUCCESS = 0x132;
	
	// 查余额失败
	public static final int WATCH_QUERY_BALANCE_FAIL = 0x133;

	// 查交易明细成功
	public static final int WATCH_QUERY_RECORD_SUCCESS= 0x134;

	// 查交易明细失败
	public static final int WATCH_QUERY_RECORD_FAIL= 0x135;
	
	// 查卡号成功
	public static final int WATCH_QUERY_CARDID_SUCCESS= 0x136;
	
	//查卡号失败 
	public static final int WATCH_QUERY_CARDID_FAIL= 0x137;
	
	// 开启蓝牙模式
	public static final int BLUETOOTH = 0xC8;
	
	// 开启NFC
	public static final int NFC = 0xC9;
	
	// 开启手环
	public static final int WATCH = 0xCA;

	// 开启OMA蓝牙
	public static final int OMA = 0xCB;

	// LinkLove 蓝牙设备
	public static final int LINKLOVE = 0xCC;

	// JuLink 蓝牙模式
	public static final int JULINK = 0xCD;

	// TLink 蓝牙模式
	public static final int TLINK = 0xCE;
	
	// 蓝牙已经开启
	public static final int BLUETOOTH_ISOPEN = 0xD1;
	

}
