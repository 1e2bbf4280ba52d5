/*
 * Holds the recharge library's shared state as public static fields and offers static helpers over
 * it: hex conversion between byte arrays and strings, APDU status checks, logging gated by
 * log_isOpen, and parsing of card records. sms_input is the entry point for card reads. A tab of 1
 * stores the logical card id and, through the given Handler, tells the UI whether the order-pay
 * view applies. Tabs 4 to 15 parse a transaction record via fxjl into the sh_cost, sh_type,
 * sh_date and sh_log arrays. mShared must be assigned before putString or sms_input is called, and
 * getListItems and getComplaintListItems turn the parallel order and complaint arrays into lists
 * of maps for display.
 */
package com.evvonix.rechargelibrary.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticDeviceFactory;

import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;
import com.garbebex.sharkey.business.Business;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class LNTReData
{

	public static boolean closeConnect = true;
	public static SEService mSEService;
	public static Session mSession;
	public static Channel mChannel;
	public static int connect_type = 0;
	public static String connecttype;

	public static String[] post_input = new String[16];
	public static String[] sh_log = new String[32];
	/**
	 * sh_cost, sh_type and sh_date have 13 slots because sms_input writes index tab - 3 for tabs 4
	 * to 15, so index 0 is never written.
	 */
	public static String[] sh_cost = new String[13];
	public static String[] sh_type = new String[13];
	public static String[] sh_date = new String[13];
	public static boolean isFirst = true;
	public static String[] tc_log;
	public static String[] expect_return;
	public static String expect;
	public static String expect_next;


	public static String cardType = "";
	 public static String MAC = "";
	public static String LINKLOVE_MAC;
	public static int tc_byte_tab = 0;
	public static int cz_cost = 0;
	public static String sh_balance;
	/**
	 * Must be set before putString or sms_input runs, since both call methods on it directly.
	 */
	public static SharedPreferences mShared;
	public static String sh_ljid;
	public static String sh_wlid;
	public static String nfc_ljid;
	public static String order_ljid;
	public static String wq_ljid;
	public static String oma_ljid;
	public static String linklove_ljid;
	public static String ble_ljid;

	public static String userid;

	/**
	 * Gates every LntLog call; setting it to false does not silence the direct Log.i call in
	 * getListItems.
	 */
	public static boolean log_isOpen = true;
	
	public static boolean nfc_isOpen = true;

	public static boolean app_register = true;

	public static String terminalno;
	public static String terminalmodel;
	public static String terminalver;
	public static String manufacturer;
	public static String platform = "2";
	/**
	 * Parallel arrays: getListItems reads index i of each, driven by the entries of orderseq.
	 */
	public static String[] orderseq;
	public static String[] logiccardnum;
	public static String[] physicscardnum;
	public static String[] ordertime;
	public static String[] paytime;
	public static String[] amount;
	public static String[] payway;
	public static String[] orderstep;
	public static String[] operate;
	public static boolean order_pay_view = false;
	

	public static String app_login_pki;
	public static String app_login_serial;
	public static ConnectFactoryImpl connectFactoryImpl;
	
	/**
	 * Parallel complaint arrays that getComplaintListItems reads at each index where cardnum has a
	 * value.
	 */
	public static String[]type ;
	public static  String[] complaintorig;
	public static String[] descripts ;
	public static String[] cardnum ;
	public static String[] chargetime ;
	public static String[] chargeamt ;
	public static String[] handletype ;
	public static String[] destcardnum ;
	public static String[] customername ;
	public static String[] phone ;
	public static String[] rectime ;
	public static String[] status ;
	public static String[] handlemsg ;
	public static String[] norderid ;

	//BLE
	public static QuinticDevice device;
	public static QuinticDeviceFactory quinticDeviceFactory;
	
	public static LntNfc nfc;
	
	public static Business business;
	
	public static String createAutoLoadOrder_order;
	
	
	public static String paycontrol_version;

	public static void putString(String key, String value)
	{
		SharedPreferences.Editor editor = mShared.edit();
		editor.putString(key, value);
		// commit() writes synchronously and returns only after the value is stored.
		editor.commit();
	}

	public static int getSDKVersionNumber()
	{
		int sdkVersion;
		String strVersion = null;
		try
		{
			// Build.VERSION.SDK is the API level as a string; a non-numeric value yields 0 instead
			// of an exception.
			strVersion = Build.VERSION.SDK;
			sdkVersion = Integer.valueOf(strVersion);
		} catch (NumberFormatException e)
		{
			sdkVersion = 0;
		}
		return sdkVersion;
	}

	public static String formatBytes(byte[] rawData)
	{
		if (rawData != null)
			return formatBytes(rawData, rawData.length, "");

		return null;
	}

	/**
	 * Formats the first byteCount bytes as lowercase hex; interval is
	 * appended after the padding zero of single-digit values.
	 */
	public static String formatBytes(byte[] rawData, int byteCount,
			String interval)
	{
		StringBuffer sbResult = new StringBuffer();

		String strHexString;
		int byteSingle;
		for (int intIndex = 0; intIndex < byteCount; ++intIndex)
		{
			// Maps a signed byte into 0..255, so -1 becomes 255 and prints as "ff", while 5 prints
			// as "0" + interval + "5".
			byteSingle = rawData[intIndex] >= 0 ? rawData[intIndex]
					: (256 + rawData[intIndex]);
			strHexString = Integer.toHexString(byteSingle);

			if (strHexString.length() == 1)
			{
				sbResult.append("0").append(interval);
			}

			sbResult.append(strHexString);
		}

		return sbResult.toString();
	}
	
	/**
	 * Wraps each string from sc_reqinfo(tc_log) in double quotes and joins them with commas inside
	 * brackets, so {"a","b"} gives ["a","b"] and an empty result gives [].
	 */
	public static String get_reqinfo(){
    	String json = "";
    	String reqinfo[] = LntCzPacketAnalyze.sc_reqinfo(LNTReData.tc_log);
    	json += "[";
    	for(int i=0;i<reqinfo.length;i++){
    	   json += "\"" + reqinfo[i]+"\"";
    	   if(i != reqinfo.length-1){
    		   json+=",";
    	   }
    	}
    	json += "]";
    	return json;
    }
	
	public static byte[] StrToBytes(String str){ 
	    if (str == null)
	       return null;
	    // Strings shorter than two characters give null; with an odd length the last character is
	    // dropped, and a non-hex pair makes parseInt throw.
	    if ((str.length() / 2) < 1)
	       return null;
	    byte[] b = new byte[str.length() / 2];
	    for (int i = 0; i < str.length() / 2; i++){
	       int k =Integer.parseInt(str.substring(i * 2, i * 2 + 2),16);
	       // Values 128..255 are shifted into the signed byte range, so "ff" gives -1.
	       if(k > 127){
	    	   k =k-256;
	       }
	       b[i] = (byte)k;
	    }
	  return b;
	}

	public static void LntLog(String TAG,String str) {
			if(log_isOpen){
				Log.i(TAG, str);
			}
	}

	public static void sms_input(byte[] result, int tab, Handler handler)
	{

		// Tab 1 carries the card's logical id in its first 8 bytes, that is, the first 16 hex
		// characters.
		if (tab == 1)
		{
			sh_ljid = formatBytes(result).substring(0, 16);
			putString("sh_lj_cardid", sh_ljid);
			
			// sh_orderCount is read as a 16-character logical id followed by a decimal count. The
			// pay view is shown only when that id matches this card, ignoring case, and the count
			// is above zero, so id + "3" shows it and id + "0" hides it.
			String sh_orderCount = mShared.getString("sh_orderCount", null);
			if (sh_orderCount != null && !sh_orderCount.isEmpty() && sh_orderCount.length() > 16)
			{
				String sLogicalID = sh_orderCount.substring(0, 16);
				String sCount = sh_orderCount.substring(16,sh_orderCount.length());
				if(sLogicalID.equalsIgnoreCase(sh_ljid) && Integer.parseInt(sCount)>0 ){
					Message message = new Message();
					message.what = Const.ORDER_PAY_VISIBLE;
					handler.sendMessage(message);
					LNTReData.order_pay_view = true;
				}else{
					Message message = new Message();
					message.what = Const.ORDER_PAY_GONE;
					handler.sendMessage(message);
					LNTReData.order_pay_view = false;
				}
			}else{
				Message message = new Message();
				message.what = Const.ORDER_PAY_GONE;
				handler.sendMessage(message);
				LNTReData.order_pay_view = false;
			}

			LntLog("LNT","sh_ljid = " + sh_ljid);
		} else if (tab > 3 && tab < 16)
		{
			// fxjl is run three times on the same hex text, once for each field taken.
			sh_cost[tab - 3] = fxjl(formatBytes(result))[0];
			sh_type[tab - 3] = fxjl(formatBytes(result))[1];
			sh_date[tab - 3] = fxjl(formatBytes(result))[2];
			sh_log[tab - 3] = formatBytes(result);
		}

	}

	public static String[] fxjl(String sh)
	{
		String sz[] = new String[3];
		sz[0] = "";
		sz[1] = "";
		sz[2] = "";
		// Records shorter than 46 hex characters (23 bytes) give three empty strings. The amount
		// is hex chars 10-17 (bytes 5-8), the type is chars 18-19 (byte 9) and the timestamp is
		// chars 32-45 (bytes 16-22).
		if(sh.length() >= 46){
			sz[0] = sh.substring(10, 18);
			sz[1] = sh.substring(18, 20);
			sz[2] = sh.substring(32, 46);
			sz[0] = sh_log_cost(sz[0]);
			sz[1] = sh_log_type(sz[1]);
			sz[2] = sh_log_date(sz[2]);
		}
		return sz;
	}

	public static String sh_log_cost(String hexAmount)
	{
		String fh = "0";
		try{
			// The amount is a 4-byte hex count of cents, so "000003e8" is 1000 and formats as
			// "10.00". Another length, or a value above 7fffffff that overflows parseInt, leaves
			// "0".
			if(hexAmount.length() == 8){
				int cents = Integer.parseInt(hexAmount,16);
				DecimalFormat df = new DecimalFormat("######0.00");
				fh = df.format(cents / 100.0);
			}
		}catch(Exception e){
			
		}
		return fh;
	}

	public static String sh_log_type(String typeCode)
	{
		String fh_str = "";
		// Code 02 maps to the recharge label, while 06 and 09 both map to the consumption label;
		// any other code gives an empty string.
		if (typeCode.equals("02"))
		{
			fh_str = "充值";
		} else if (typeCode.equals("06"))
		{
			fh_str = "消费";
		}else if (typeCode.equals("09"))
		{
			fh_str = "消费";
		}
		return fh_str;
	}

	public static String sh_log_date(String dateText)
	{
		// yyyyMMddHHmmss -> "MM-dd  HH:mm"
		String fh_str = "";
		// The year and seconds are split out but dropped from the output; any length other than 14
		// gives an empty string.
		if (dateText.length() == 14)
		{
			String sz[] = new String[6];
			sz[0] = dateText.substring(0, 4);
			sz[1] = dateText.substring(4, 6);
			sz[2] = dateText.substring(6, 8);
			sz[3] = dateText.substring(8, 10);
			sz[4] = dateText.substring(10, 12);
			sz[5] = dateText.substring(12, 14);
			fh_str = sz[1] + "-" + sz[2] + "  " + sz[3] + ":" + sz[4];
		}
		return fh_str;
	}

	public static boolean checkApduResponce(byte[] bRes)
	{
		boolean success = false;
		// Success means the last two bytes are the status word 90 00; an array shorter than two
		// bytes throws.
		if (bRes[bRes.length - 2] == (byte) 0x90
				&& bRes[bRes.length - 1] == (byte) 0x00)
		{
			success = true;
		}
		return success;
	}

	public static String milliToSimpleDate(long millis)
	{
		SimpleDateFormat s = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// DateFormat.format(Object) reads the boxed Number as epoch millis; the default time zone
		// applies.
		return s.format(millis);
	}

	public static List<Map<String, Object>> getListItems()
	{

		List<Map<String, Object>> list_news = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		// Builds one map per non-empty orderseq entry, walking indices from high to low. An
		// exception at any index, such as a shorter parallel array, is swallowed and that index is
		// skipped.
		if (orderseq != null)
		{
			Log.i("NFC","length = " + orderseq.length);

			for (int i = orderseq.length; i >= 0; i--)
			{

					try
					{
						if (orderseq[i] == null || orderseq[i].equals(""))
						{
						} else
						{
							map = new HashMap<String, Object>();
							map.put("orderseq", orderseq[i]);
							map.put("logiccardnum", logiccardnum[i]);
							map.put("paytime", paytime[i]);
							map.put("amount", amount[i]);
							map.put("operate", operate[i]);
							map.put("orderstep", orderstep[i]);
							map.put("ordertime", ordertime[i]);
							map.put("payway", payway[i]);
							list_news.add(map);
						}
					}
					catch (Exception e)
					{
					}
				
			}

		}
		return list_news;
	}
	public static List<Map<String, Object>> getComplaintListItems()
	{

		List<Map<String, Object>> list_news = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		if (cardnum != null)
		{
			

			// Builds one map per non-empty cardnum entry in index order, and each map starts with
			// viewState "0". An exception at an index skips that entry.
			for (int i = 0; i < cardnum.length; i++)
			{

					try
					{
						if (cardnum[i] == null || cardnum[i].equals(""))
						{
						} else
						{
							map = new HashMap<String, Object>();
							map.put("type", type[i]);
							map.put("complaintorig", complaintorig[i]);
							map.put("descripts", descripts[i]);
							map.put("cardnum", cardnum[i]);
							map.put("chargetime", chargetime[i]);
							map.put("chargeamt", chargeamt[i]);
							map.put("handletype", handletype[i]);
							map.put("destcardnum", destcardnum[i]);
							map.put("customername", customername[i]);
							map.put("phone", phone[i]);
							map.put("rectime", rectime[i]);
							map.put("status", status[i]);
							map.put("handlemsg", handlemsg[i]);
							map.put("norderid", norderid[i]);
							map.put("viewState", "0");
							list_news.add(map);
						}
					}
					catch (Exception e)
					{
					}
				
			}

		}
		return list_news;
	}
	
	/**
	 * Formats an amount with two decimal places.
	 */
	public static String formatAmount(double s){
		// For example, 2.5 gives "2.50".
		DecimalFormat df = new DecimalFormat("0.00");   
		return df.format(s);
		
	}
	

}
