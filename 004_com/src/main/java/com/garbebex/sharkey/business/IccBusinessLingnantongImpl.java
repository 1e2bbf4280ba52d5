/*
 * Reads a transit card balance over an IIccChannel by sending a fixed list of hex APDU commands in
 * order, then formats the result. getBalanceFen sends each command, checks each response's
 * trailing status word, and takes the second response's data as a hex amount in fen, returned as a
 * decimal string. getBalance calls it, caps the amount and formats it as yuan with two decimals.
 * Every failure yields an empty string rather than an exception.
 */
package com.garbebex.sharkey.business;

import com.evvonix.rechargelibrary.util.LNTReData;
import com.garbebex.sharkey.business.interf.IIccBusiness;
import com.garbebex.sharkey.channel.interf.IIccChannel;
import com.garbebex.sharkey.utils.HexSupport;
import com.garbebex.sharkey.utils.SharykeyConstants;

/**
 * IIccBusiness接口实现类
 */
public class IccBusinessLingnantongImpl implements IIccBusiness {

	private IIccChannel bleChannelImpl;

	public IccBusinessLingnantongImpl(IIccChannel bleChannelImpl) {
		this.bleChannelImpl = bleChannelImpl;
	}

	/**
	 * 余额查询(武汉通协议，走通道直接查询)
	 * 查询结果以“分”为单位
	 */
	public String getBalanceFen() {
		String strReturn = "";
		try { 
			// 获取余额
			for (int i = 0; i < SharykeyConstants.APDU_QUERY_BALANCE_BASE.length; i++) {
				// 发送第i条APDU指令
				byte[] apduReceive = bleChannelImpl.transmit(HexSupport.toBytesFromHex(SharykeyConstants.APDU_QUERY_BALANCE_BASE[i]));
				
				/* 异常情况处理 */
				String str = HexSupport.toHexFromBytes(apduReceive);
                //裁剪异常情况应为小于四字符串，异常处理  
                if(str == null || str.length() < 4){  
                	LNTReData.LntLog("", "第{}条apdu指令返回数据[{}]异常，余额查询失败，关闭通道!");  
                    return strReturn;  
                }
                
                // The last four hex characters are the two status-word bytes; any value other than
                // CARD_SUCCESS_CODE ends the query with the empty string.
                if (!SharykeyConstants.CARD_SUCCESS_CODE.equals(str.substring(str.length() - 4))) {
                	LNTReData.LntLog("", "第{}条apdu指令返回数据[{}]状态字不为9000，余额查询失败，关闭通道!");
                    return strReturn;
                }

				// Only the second command's response carries the balance. Its data without the
				// status word needs at least eight hex characters: a response of 000003E89000
				// gives 000003E8.
				if(i == 1){
					String strBalance = str.substring(0,str.length() - 4);
					
					if (strBalance == null || strBalance.length() < 8) {
						LNTReData.LntLog("余额卡片返回值为[{}],返回空串，结束查询!", strBalance);
		                return strReturn;               
		            } else {
		            	strReturn = strBalance;
		            	LNTReData.LntLog("余额卡片返回值为[{}]", strReturn);
		            }
				}
				
			}
			
			// For example, 000003E8 becomes 1000 fen. If fewer than two commands exist, strReturn
			// is still empty, parsing throws, and the catch returns the empty string.
			long intBalance = hexStr2Int(strReturn);
			LNTReData.LntLog("余额计算结果为：{}分", intBalance + "");

			return String.valueOf(intBalance);	
		} catch (Exception e) {
			LNTReData.LntLog("getBalance exp!",e + "");
			return strReturn;
		}
	}

	/**
	 * 余额查询(武汉通协议，走通道直接查询)
	 * 查询结果以“元”为单位
	 */
	@Override
	public String getBalance() {
		String strReturn = getBalanceFen();
		
		if ( strReturn == null || strReturn.length() == 0) {
			LNTReData.LntLog("","未查询到余额！");
			return strReturn; 
		} else {
			long intBalance = Long.parseLong(strReturn);
			
			// Amounts above BALANCE_BASE_MAX are not formatted; the fixed BALANCE_BASE_MAX_YUAN
			// string is returned instead.
			if (intBalance <= SharykeyConstants.BALANCE_BASE_MAX) {
				strReturn = fenIntToYuanStr(intBalance);
				LNTReData.LntLog("余额查询结果为：{}",strReturn);
			} else {
				strReturn = SharykeyConstants.BALANCE_BASE_MAX_YUAN;
				LNTReData.LntLog("余额查询结果为：{}，但超出范围，返回上限值9999.99",strReturn);
			}
			
			return strReturn;
		}
	}

	// 16进制字符串转换为10进制
	public static long hexStr2Int(String money) {
		// Parses in base 16 into a long; non-hex characters, or a value too large for a long,
		// throw NumberFormatException.
		return Long.valueOf(money, 16);
	}

	// 单位：分， 10进制数，转化为元result：格式字符串
	public static String fenIntToYuanStr(long money) {

		String moneyStr = String.valueOf(money);
		
		// The last two decimal digits become fen: 5 gives 0.05, 42 gives 0.42, 1000 gives 10.00.
		if (money >= 0) {
			if (moneyStr.length() == 0) {
				return "0.00";
			} else if (moneyStr.length() == 1) {
				return "0.0" + money;
			} else if (moneyStr.length() == 2) {
				return "0." + money;  
			} else {
				String yuan = moneyStr.substring(0, moneyStr.length() - 2);
				String fen = moneyStr.substring(moneyStr.length() - 2);
				return yuan + "." + fen;
			}
		} else {
			// For negatives the string length includes the minus sign: -5 gives -0.05, -42 gives
			// -0.42, -1234 gives -12.34.
			if (moneyStr.length() == 2) {
				return "-0.0" + (-money);
			} else if (moneyStr.length() == 3) {
				return "-0." + (-money);
			} else {
				String yuan = moneyStr.substring(0, moneyStr.length() - 2);
				String fen = moneyStr.substring(moneyStr.length() - 2);
				return yuan + "." + fen;
			}
		}
	}
}
