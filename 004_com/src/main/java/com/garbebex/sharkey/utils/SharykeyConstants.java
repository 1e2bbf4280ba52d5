/*
 * Shared constants for card handling: city codes, per-city balance bounds held both as integers
 * and as yuan strings, record-type codes, channel wait times and status values, card status words,
 * and hex APDU command strings for balance queries. The integer bounds and their yuan strings are
 * separate literals, so changing one means changing its partner by hand.
 */
package com.garbebex.sharkey.utils;

public class SharykeyConstants {

    /**
     * The two negative codes sit outside the 0 to 9 range used by the named cities.
     */
    public static final int CITY_JIANRONG = -1;
    public static final int CITY_NOCARD = -2;
    public static final int CITY_BEIJING = 0;
    public static final int CITY_SHENZHEN = 1;
    public static final int CITY_WUHAN = 2;
    public static final int CITY_SHANGHAI = 3;
    public static final int CITY_CHONGQING = 4;
    public static final int CITY_XUZHOU = 5;
    public static final int CITY_CHANGZHOU = 6;
    public static final int CITY_GUANGZHOU = 7;
    public static final int CITY_ZHENGZHOU = 8;
    public static final int CITY_SUZHOU = 9;
    
    // 北京市公交卡余额区间
    public static final int BALANCE_BEIJING_MIN = -99999;
    public static final int BALANCE_BEIJING_MAX = 999999;
    /**
     * Each yuan string is its integer bound divided by 100, so 999999 gives "9999.99" and -99999
     * gives "-999.99".
     */
    public static final String BALANCE_BEIJING_MIN_YUAN = "-999.99";
    public static final String BALANCE_BEIJING_MAX_YUAN = "9999.99";
    // 深圳市深圳通卡余额区间
    public static final int BALANCE_SHENZHEN_MIN = -10000;
    public static final int BALANCE_SHENZHEN_MAX = 999999;
    /**
     * The Shenzhen floor -10000 divided by 100 gives "-100.00".
     */
    public static final String BALANCE_SHENZHEN_MIN_YUAN = "-100.00";
    public static final String BALANCE_SHENZHEN_MAX_YUAN = "9999.99";
    // 武汉市公交卡余额区间
    public static final int BALANCE_WUHAN_MIN = 0;
    public static final int BALANCE_WUHAN_MAX = 999999;
    /**
     * Wuhan's floor is zero, so its range allows no negative balance.
     */
    public static final String BALANCE_WUHAN_MIN_YUAN = "0.00";
    public static final String BALANCE_WUHAN_MAX_YUAN = "9999.99";
    
    /**
     * The shared maximum equals each city maximum above.
     */
    public static final int BALANCE_BASE_MAX = 999999;
    public static final String BALANCE_BASE_MAX_YUAN = "9999.99";
    // 上海市公交卡余额区间
    public static final int BALANCE_SHANGHAI_MIN = -99999;
    /**
     * Shanghai sets only a minimum, which is the same as Beijing's minimum.
     */
    public static final String BALANCE_SHANGHAI_MIN_YUAN = "-999.99";
    
    // 账户交易明细中记录状态
    public static final String CARD_RECORD_TYPE_RECHARGE = "02";
    
    /**
     * The two CUSTOM types are two-character codes in the same form as the recharge type "02".
     */
    public static final String CARD_RECORD_TYPE_CUSTOM1 = "06";
    
    public static final String CARD_RECORD_TYPE_CUSTOM2 = "09";
    
    public static final String CARD_RECORD_MONEY80 = "80000000";
    
    // 盲插等待请插卡时间
    public static final int BLINDSERVICE_WAIT_TIME = 1000;
    
    // 安全通道检测时间
    public static final int CHANNEL_OPEN_WAIT_TIME = 30000;
    // apdu
    public static final int CHANNEL_APDU_WAIT_TIME = 10000;
    // 通道状态为占线时
    public static final int CHANNEL_BUSY = -1;
    // 安全开通通顺时响应值
    public static final String CHANNEL_OPEN_SUCCESS = "FB FB F5 FF";
    // 安全通道开通失败时响应值
    public static final String CHANNEL_OPEN_FAILED = "";
    
    public static final int QUERY_ELECTRIC_RESPONSED = 1;

    /**
     * Status words as four hex characters; "6a82" is written in lower case, while "9000" holds
     * digits only.
     */
    public static final String CARD_SUCCESS_CODE ="9000";
    public static final String CARD_APPLET_UNEXIST ="6a82";
    
    /**
     * The commands run in array order: first select directory 1001, then the balance query.
     */
    public static final String[] APDU_QUERY_BALANCE_BASE = { "00A40000021001", // 选取1001目录
                                                             "805C000204" // 进行余额查询
                                                                            };

    /**
     * A single element that joins both commands above with "7C7C" between them.
     */
    public static final String[] APDU_QUERY_BALANCE_BASE_BATCH = { "00A400000210017C7C805C000204"// 选取1001目录
                                                                                  // +
                                                                                  // 进行余额查询
                                                                                  // 批处理命令
                                                                                 };
}
