/*
 * Drives a smart card through the shared link object connectFactoryImpl by sending fixed command
 * byte rows, and reports each outcome to an Android Handler as a message code: 304/305 for plain
 * transmits, 306/307 for balance, 308/309 for records, 310/311 for card number. Most exchanges
 * check the response's status word. 0x61 triggers one follow-up GET RESPONSE, and 0x6C resends the
 * command with the length the card gave, as in ISO 7816-4. The transmit, balance and card-number
 * methods do their work on a new thread, while the record queries block the calling thread.
 * Results go into shared static state from LNTReData (tc_log, the sh_ arrays, the card-number
 * fields) and are saved through putString. The connection-state and close methods ask the same
 * link object.
 */
package com.evvonix.rechargelibrary.util;

import static com.evvonix.rechargelibrary.util.LNTReData.*;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import com.example.android.bluetoothlegatt.utils.ServiceUtils;

/**
 * BLE接口实现相关
 * 
 */
public class ConnectImplUtil
{

	/**
	 * Command rows shared by the balance and card-number methods. Each call rewrites the rows it
	 * needs before starting its thread, and that thread reads them later, so the rows must stay as
	 * set until it finishes.
	 */
	public static byte[][] zl_str = new byte[30][];

	/**
	 * 发送APDU指令
	 * 
	 * @param handler
	 * @param byteSize
	 *            发送asdu指令的个数
	 * @param transmitByte
	 *            发送的指令
	 */
	public void sendTransmit(final Handler handler, final int byteSize, final byte[][] transmitByte)
	{
		// With no link object nothing is sent and no message is posted, so the caller's handler
		// hears nothing.
		if (connectFactoryImpl != null)
		{
			new Thread(new Runnable()
			{

				// One Message per thread, posted at most once: the loop posts only on its last
				// pass, and the catch posts once and ends the thread.
				Message msg = Message.obtain();

				@Override
				public void run()
				{

					try
					{
						// A byteSize of zero sends nothing and posts no message. A byteSize larger
						// than transmitByte throws, which is reported as 305.
						for (int i = 0; i < byteSize; i++)
						{
							LntLog("LINK", "send " + i + " =" + formatBytes(transmitByte[i]));
							byte[] result = connectFactoryImpl.transmit(transmitByte[i]);
							// A response shorter than two bytes throws here and ends as 305. Only
							// one follow-up is made, so a follow-up that again ends in 61 is kept
							// as the result.
							if (result[result.length - 2] == 0x61)
							{
								LntLog("LINK", "数据未接收完");
								// Builds GET RESPONSE 00 C0 00 00 xx with xx taken from the second
								// status byte; for example, a reply ending 61 1C gives 00 c0 00 00
								// 1c.
								byte[] cmd = new byte[5];
								cmd[1] = (byte) 0xc0;
								cmd[4] = result[result.length - 1];
								result = connectFactoryImpl.transmit(cmd);
							}
							else if (result[result.length - 2] == 0x6c)
							{
								LntLog("LNT", "数据未接收完");
								LntLog("LINK", "receive result = " + formatBytes(result));
								// Writes into the caller's own array, so the resend and any later
								// reuse of that row carry the corrected length. For example, 6C 10
								// sets byte 4 to 0x10. Each row must have at least five bytes.
								transmitByte[i][4] = result[result.length - 1];
								LntLog("LINK", "send unfinish cmd = " + formatBytes(transmitByte[i]));
								result = connectFactoryImpl.transmit(transmitByte[i]);
							}
							LntLog("LINK", "result = " + i + "  " + result.toString());
							String wq_result = formatBytes(result);
							LntLog("LINK", "result = " + i + "  " + wq_result);
							if (!TextUtils.isEmpty(wq_result))
							{
								// tc_log is indexed by command position, so entry i always holds
								// the response to command i.
								tc_log[i] = wq_result;
							}
							else
							{
								tc_log[i] = "";
							}
							if (i == byteSize - 1)
							{
								msg.what = 304;
								handler.sendMessage(msg);
							}
						}
					}
					catch (Exception e)
					{
						// Entries already written to tc_log before the failure stay in place.
						Log.i("LINK", "error = " + e.getMessage());
						msg.what = 305;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * 发送APDU指令，若以key开头的指令返回9000，则在结果消息中标记成功
	 * 
	 * @param handler
	 * @param byteSize
	 *            发送asdu指令的个数
	 * @param transmitByte
	 *            发送的指令
	 * @param key
	 *            指令前缀
	 */
	public void sendTransmitByKey(final Handler handler, final int byteSize, final byte[][] transmitByte, final String key)
	{
		if (connectFactoryImpl != null)
		{
			new Thread(new Runnable()
			{
				Message msg = Message.obtain();

				@Override
				public void run()
				{
					// Declared outside the loop: once a keyed command succeeds, the flag stays
					// true for the rest of the run.
					boolean flag = false;
					try
					{
						for (int i = 0; i < byteSize; i++)
						{
							String tempString = formatBytes(transmitByte[i]);
							LntLog("LINK", "send " + i + " =" + tempString);
							byte[] result = connectFactoryImpl.transmit(transmitByte[i]);
							if (result[result.length - 2] == 0x61)
							{
								LntLog("LINK", "数据未接收完");
								byte[] cmd = new byte[5];
								cmd[1] = (byte) 0xc0;
								cmd[4] = result[result.length - 1];
								result = connectFactoryImpl.transmit(cmd);
							}
							else if (result[result.length - 2] == 0x6c)
							{
								LntLog("LNT", "数据未接收完");
								LntLog("LINK", "receive result = " + formatBytes(result));
								transmitByte[i][4] = result[result.length - 1];
								LntLog("LINK", "send unfinish cmd = " + formatBytes(transmitByte[i]));
								result = connectFactoryImpl.transmit(transmitByte[i]);
							}
							LntLog("LINK", "result = " + i + "  " + result.toString());
							String wq_result = formatBytes(result);
							LntLog("LINK", "result = " + i + "  " + wq_result);
							// Matching is on the formatted text, so key must be written in the
							// form formatBytes produces. Example: a command whose text begins with
							// key and whose reply text ends in 9000 sets the flag.
							if (tempString != null && tempString.startsWith(key) && wq_result.endsWith("9000"))
							{
								LntLog("LINK", "写充值已成功");
								flag = true;
							}
							if (!TextUtils.isEmpty(wq_result))
							{
								tc_log[i] = wq_result;
							}
							else
							{
								tc_log[i] = "";
							}
							if (i == byteSize - 1)
							{
								msg.what = 304;
								// obj is true only when the keyed command succeeded; otherwise it
								// stays null.
								if (flag)
									msg.obj = true;
								handler.sendMessage(msg);
							}
						}
					}
					catch (Exception e)
					{
						Log.i("LINK", "error = " + e.getMessage());
						msg.what = 305;
						// A failure after the keyed command had already returned 9000 is still
						// reported as 305, but with obj true.
						if (flag)
							msg.obj = true;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * 查询余额
	 * 
	 * @param handler
	 * @param whether
	 *            为true时额外读取阈值记录
	 */
	public void getBalance(final Handler handler, final boolean whether)
	{
		// Row 5 is written only when whether is true. A stale row 5 from an earlier call is
		// harmless, because the thread then sends only rows 0 to 4.
		zl_str[0] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xb0, (byte) 0x95, 0x08, 0x08 };
		zl_str[2] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		zl_str[3] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xad, (byte) 0xf3 };
		zl_str[4] = new byte[] { (byte) 0x80, 0x5c, 0x00, 0x02, 0x04 };
		if (whether)
		{
			zl_str[5] = new byte[] { 0x00, (byte) 0xb2, 0x18, 0x40, 0x00 };
		}
		if (connectFactoryImpl != null)
		{
			new Thread(new Runnable()
			{

				Message msg = Message.obtain();

				@Override
				public void run()
				{

					// Any exception, including a response shorter than two bytes, ends the thread
					// and reports 307.
					try
					{
						String balance = "-";
						String thresholdValue;
						int j = 5;
						if (whether)
						{
							j = 6;
						}
						for (int i = 0; i < j; i++)
						{
							LntLog("LINK", "send " + i + " =" + formatBytes(zl_str[i]));
							byte[] by = connectFactoryImpl.transmit(zl_str[i]);
							// Only 0x61 is followed up here; a 0x6C reply is used as it stands.
							if (by[by.length - 2] == 0x61)
							{
								LntLog("LNT", "数据未接收完");
								byte[] cmd = new byte[5];
								cmd[1] = (byte) 0xc0;
								cmd[4] = by[by.length - 1];
								by = connectFactoryImpl.transmit(cmd);
							}
							String str = formatBytes(by);
							LntLog("LINK", "result = " + str);

							// Applies only when the whole reply is the bare status 6a82 with no
							// data. The method posts 307 and stops without powering the card off.
							if (str.equals("6a82"))
							{
								msg.what = 307;
								handler.sendMessage(msg);
								return;
							}

							if (i == 1)
							{
								// The read asks for 8 bytes, so the reply is 20 hex characters
								// including the 9000 status; the first 16 are kept as the card
								// number.
								str = str.substring(0, 16);
								linklove_ljid = str;
								putString("linklove_lj_cardid", linklove_ljid);
							}
							if (whether)
							{
								if (i == 4)
								{
									// Drops the last four characters, the status word; for
									// example, a 12-character reply leaves 8 characters for
									// sh_log_cost.
									balance = sh_log_cost(str.substring(0, str.length() - 4));
								}
								if (i == 5)
								{
									thresholdValue = str;
									// Only this path powers the card off. The threshold text keeps
									// its status word, and obj takes the form balance&threshold,
									// with balance still "-" if row 4 never set it.
									connectFactoryImpl.powerOff();
									msg.what = 306;
									msg.obj = balance + "&" + thresholdValue;
									handler.sendMessage(msg);
								}

							}
							else if (i == 4)
							{
								// Without the threshold read the card is not powered off, and obj
								// holds the balance alone.
								balance = sh_log_cost(str.substring(0, str.length() - 4));
								msg.what = 306;
								msg.obj = balance;
								handler.sendMessage(msg);
							}
						}
					}
					catch (Exception e)
					{
						msg.what = 307;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * BLE查询余额
	 * 
	 * @param handler
	 *            消息
	 * @param whether
	 *            为true时额外读取阈值记录
	 * @param typeCode
	 *            设备类型
	 */
	public void getBleBalance(final Handler handler, final boolean whether, final int typeCode)
	{
		zl_str[0] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xb0, (byte) 0x95, 0x08, 0x08 };
		zl_str[2] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		zl_str[3] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xad, (byte) 0xf3 };
		zl_str[4] = new byte[] { (byte) 0x80, 0x5c, 0x00, 0x02, 0x04 };
		if (whether)
		{
			zl_str[5] = new byte[] { 0x00, (byte) 0xb2, 0x18, 0x40, 0x00 };
		}
		if (connectFactoryImpl != null)
		{
			new Thread(new Runnable()
			{

				Message msg = Message.obtain();

				@Override
				public void run()
				{
					try
					{
						String balance = "-";
						String thresholdValue;
						int j = 5;
						if (whether)
						{
							j = 6;
						}
						for (int i = 0; i < j; i++)
						{
							LntLog("LINK", "send " + i + " =" + formatBytes(zl_str[i]));
							byte[] by = connectFactoryImpl.transmit(zl_str[i]);
							// This method also handles 0x6C, unlike getBalance.
							if (by[by.length - 2] == 0x61)
							{
								LntLog("LNT", "数据未接收完");
								byte[] cmd = new byte[5];
								cmd[1] = (byte) 0xc0;
								cmd[4] = by[by.length - 1];
								by = connectFactoryImpl.transmit(cmd);
							}
							else if (by[by.length - 2] == 0x6c)
							{
								LntLog("LNT", "数据未接收完");
								LntLog("LINK", "receive result = " + formatBytes(by));
								// Changes the shared zl_str row; the change lasts only until the
								// next call rewrites that row.
								zl_str[i][4] = by[by.length - 1];
								LntLog("LINK", "send unfinish cmd = " + formatBytes(zl_str[i]));
								by = connectFactoryImpl.transmit(zl_str[i]);
							}
							String str = formatBytes(by);
							LntLog("LINK", "result = " + str);

							if (str.equals("6a82"))
							{
								msg.what = 307;
								handler.sendMessage(msg);
								return;
							}

							if (i == 1)
							{
								str = str.substring(0, 16);
								ble_ljid = str;
								// The card number is stored under a key built from the device type
								// (typeCode 204 gives "204_lj_cardid") and under the key held in
								// sh_ljid. Type 204 also updates the linklove key.
								putString(typeCode + "_lj_cardid", ble_ljid);
								putString(sh_ljid, ble_ljid);
								if (typeCode == 204)
								{
									linklove_ljid = str;
									putString("linklove_lj_cardid", linklove_ljid);
								}
							}
							if (whether)
							{
								if (i == 4)
								{
									balance = sh_log_cost(str.substring(0, str.length() - 4));
								}
								if (i == 5)
								{
									thresholdValue = str;
									connectFactoryImpl.powerOff();
									msg.what = 306;
									msg.obj = balance + "&" + thresholdValue;
									handler.sendMessage(msg);
								}
							}
							else if (i == 4)
							{
								balance = sh_log_cost(str.substring(0, str.length() - 4));
								msg.what = 306;
								msg.obj = balance;
								handler.sendMessage(msg);
							}
						}
					}
					catch (Exception e)
					{
						msg.what = 307;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * 查询记录
	 * 
	 * @param handler
	 */
	public void getRecord(Handler handler)
	{
		// Sixteen rows: four selection and card-number commands, then one record read each for
		// records 1 to 12.
		byte[][] bt_record = new byte[16][];
		bt_record[0] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		bt_record[1] = new byte[] { 0x00, (byte) 0xb0, (byte) 0x95, 0x08, 0x08 };
		bt_record[2] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		bt_record[3] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xad, (byte) 0xf3 };
		// 读取第1~12条交易记录
		for (int n = 1; n <= 12; n++)
		{
			// Record reads are sent with length byte 0, so a card that answers 6C xx gets the same
			// read resent with xx in byte 4.
			bt_record[n + 3] = new byte[] { 0x00, (byte) 0xb2, (byte) n, (byte) 0xc4, 0x00 };
		}
		// Runs on the caller's thread, so every transmit blocks the caller until the card replies.
		try
		{
			if (connectFactoryImpl != null)
			{
				// Index 0, which only other links' queries write, is emptied first.
				Arrays.fill(sh_cost, "");
				for (int i = 0; i < bt_record.length; i++)
				{
					LntLog("LINK", "查询记录 send " + i + " =" + formatBytes(bt_record[i]));
					byte[] result = connectFactoryImpl.transmit(bt_record[i]);
					if (result[result.length - 2] == 0x61)
					{
						LntLog("LNT", "数据未接收完");
						byte[] cmd = new byte[5];
						cmd[1] = (byte) 0xc0;
						cmd[4] = result[result.length - 1];
						result = connectFactoryImpl.transmit(cmd);
					}
					else if (result[result.length - 2] == 0x6c)
					{
						LntLog("LNT", "数据未接收完");
						LntLog("LINK", "receive result = " + formatBytes(result));
						bt_record[i][4] = result[result.length - 1];
						LntLog("LINK", "send unfinish cmd = " + formatBytes(bt_record[i]));
						result = connectFactoryImpl.transmit(bt_record[i]);
					}
					String result_str = formatBytes(result);
					LntLog("LINK", "result = " + result_str);
					if (i == 1)
					{
						result_str = result_str.substring(0, 16);
						linklove_ljid = result_str;

						putString("linklove_lj_cardid", linklove_ljid);
					}
					if (i > 3 && i < 16)
					{
						// Command i holds record i-3, so i=4 fills slot 1 and i=15 fills slot 12.
						// fxjl parses the same text three times and must return at least three
						// fields.
						sh_cost[i - 3] = fxjl(result_str)[0];
						sh_type[i - 3] = fxjl(result_str)[1];
						sh_date[i - 3] = fxjl(result_str)[2];
						sh_log[i - 3] = result_str;
					}
					// 308 is posted only after all twelve records are stored.
					if (i == 15)
					{
						LntLog("LINK", "=========记录查询成功==========");
						Message msg = new Message();
						msg.what = 308;
						handler.sendMessage(msg);
					}
				}
			}
			else
			{
				Message msg = new Message();
				msg.what = 309;
				handler.sendMessage(msg);
			}
		}
		catch (Exception e)
		{
			Message msg = new Message();
			// On failure, the slots already filled stay in place. Only sh_cost was cleared, so
			// sh_type, sh_date and sh_log can still hold values from an earlier query.
			msg.what = 309;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 查询记录
	 * 
	 * @param handler
	 * @param typeCode
	 *            设备类型
	 */
	public void getBleRecord(Handler handler, final int typeCode)
	{
		byte[][] bt_record = new byte[16][];
		bt_record[0] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		bt_record[1] = new byte[] { 0x00, (byte) 0xb0, (byte) 0x95, 0x08, 0x08 };
		bt_record[2] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		bt_record[3] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xad, (byte) 0xf3 };
		// 读取第1~12条交易记录
		for (int n = 1; n <= 12; n++)
		{
			bt_record[n + 3] = new byte[] { 0x00, (byte) 0xb2, (byte) n, (byte) 0xc4, 0x00 };
		}
		try
		{
			if (connectFactoryImpl != null)
			{
				// The loop starts at index 2, so the first select and the card number read are not
				// sent. Index 0, which only other links' queries write, is emptied first.
				Arrays.fill(sh_cost, "");
				for (int i = 2; i < bt_record.length; i++)
				{
					LntLog("LINK", "查询记录 send " + i + " =" + formatBytes(bt_record[i]));
					byte[] result = connectFactoryImpl.transmit(bt_record[i]);
					// Unlike getRecord, this method also logs the reply and the follow-up command.
					if (result[result.length - 2] == 0x61)
					{
						LntLog("LNT", "数据未接收完");
						LntLog("LINK", "receive result = " + formatBytes(result));
						byte[] cmd = new byte[5];
						cmd[1] = (byte) 0xc0;
						cmd[4] = result[result.length - 1];
						String tempString = formatBytes(cmd);
						LntLog("LINK", "send unfinish cmd = " + tempString);
						result = connectFactoryImpl.transmit(cmd);
					}
					else if (result[result.length - 2] == 0x6c)
					{
						LntLog("LNT", "数据未接收完");
						LntLog("LINK", "receive result = " + formatBytes(result));
						bt_record[i][4] = result[result.length - 1];
						LntLog("LINK", "send unfinish cmd = " + formatBytes(bt_record[i]));
						result = connectFactoryImpl.transmit(bt_record[i]);
					}
					String result_str = formatBytes(result);
					LntLog("LINK", "result = " + result_str);
					if (i == 1)
					{
						result_str = result_str.substring(0, 16);
						ble_ljid = result_str;
						putString(typeCode + "_lj_cardid", ble_ljid);
					}
					if (i > 3 && i < 16)
					{
						// Uses the same slot mapping as getRecord: record n goes to slot n.
						sh_cost[i - 3] = fxjl(result_str)[0];
						sh_type[i - 3] = fxjl(result_str)[1];
						sh_date[i - 3] = fxjl(result_str)[2];
						sh_log[i - 3] = result_str;
					}
					if (i == 15)
					{
						LntLog("LINK", "=========记录查询成功==========");
						Message msg = new Message();
						msg.what = 308;
						handler.sendMessage(msg);
					}
				}
			}
			else
			{
				Message msg = new Message();
				msg.what = 309;
				handler.sendMessage(msg);
			}
		}
		catch (Exception e)
		{
			Message msg = new Message();
			msg.what = 309;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取卡号
	 * 
	 * @param handler
	 */
	public void getCardId(final Handler handler)
	{
		// Only rows 0 and 1 are rewritten; the loop sends just those two.
		zl_str[0] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xb0, (byte) 0x95, 0x08, 0x08 };
		if (connectFactoryImpl != null)
		{
			new Thread(new Runnable()
			{
				Message msg = Message.obtain();

				@Override
				public void run()
				{
					try
					{
						for (int i = 0; i < 2; i++)
						{
							LntLog("LINK", "send " + i + " =" + formatBytes(zl_str[i]));
							byte[] by = connectFactoryImpl.transmit(zl_str[i]);
							if (by[by.length - 2] == 0x61)
							{
								LntLog("LNT", "数据未接收完");
								byte[] cmd = new byte[5];
								cmd[1] = (byte) 0xc0;
								cmd[4] = by[by.length - 1];
								by = connectFactoryImpl.transmit(cmd);
							}
							String str = formatBytes(by);
							LntLog("LINK", "result = " + str);

							// On a bare 6a82 reply, the card is powered off before 311 is posted.
							if (str.equals("6a82"))
							{
								connectFactoryImpl.powerOff();
								msg.what = 311;
								handler.sendMessage(msg);
								return;
							}

							if (i == 1)
							{
								// The first 16 hex characters, dropping the status word, form the
								// card number. The card is powered off before 310 is posted, so it
								// is already off when the handler gets the number.
								str = str.substring(0, 16);
								linklove_ljid = str;
								putString("linklove_lj_cardid", linklove_ljid);
								connectFactoryImpl.powerOff();
								msg.what = 310;
								msg.obj = str;
								handler.sendMessage(msg);
							}
						}
					}
					catch (Exception e)
					{
						// The card is switched off on a failed read too; a link that fails that as
						// well is left as it is, and 311 still goes out.
						try
						{
							connectFactoryImpl.powerOff();
						}
						catch (Exception ignored)
						{
						}
						msg.what = 311;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * BLE获取卡号
	 * 
	 * @param handler
	 * @param typeCode
	 *            设备类型
	 */
	public void getBleCardId(final Handler handler, final int typeCode)
	{
		zl_str[0] = new byte[] { 0x00, (byte) 0xa4, 0x00, 0x00, 0x02, (byte) 0xdd, (byte) 0xf1 };
		zl_str[1] = new byte[] { 0x00, (byte) 0xb0, (byte) 0x95, 0x08, 0x08 };
		if (connectFactoryImpl != null)
		{
			new Thread(new Runnable()
			{
				Message msg = Message.obtain();

				@Override
				public void run()
				{
					try
					{
						for (int i = 0; i < 2; i++)
						{
							LntLog("LINK", "send " + i + " =" + formatBytes(zl_str[i]));
							byte[] by = connectFactoryImpl.transmit(zl_str[i]);
							if (by[by.length - 2] == 0x61)
							{
								LntLog("LNT", "数据未接收完");
								byte[] cmd = new byte[5];
								cmd[1] = (byte) 0xc0;
								cmd[4] = by[by.length - 1];
								by = connectFactoryImpl.transmit(cmd);
							}
							else if (by[by.length - 2] == 0x6c)
							{
								LntLog("LNT", "数据未接收完");
								LntLog("LINK", "receive result = " + formatBytes(by));
								// Changes the shared zl_str row in place, just as getBleBalance
								// does.
								zl_str[i][4] = by[by.length - 1];
								LntLog("LINK", "send unfinish cmd = " + formatBytes(zl_str[i]));
								by = connectFactoryImpl.transmit(zl_str[i]);
							}
							String str = formatBytes(by);
							LntLog("LINK", "result = " + str);

							if (str.equals("6a82"))
							{
								connectFactoryImpl.powerOff();
								msg.what = 311;
								handler.sendMessage(msg);
								return;
							}

							if (i == 1)
							{
								str = str.substring(0, 16);
								ble_ljid = str;
								// The number is stored only under the device-type key, for example
								// "204_lj_cardid" for type 204.
								putString(typeCode + "_lj_cardid", ble_ljid);
								connectFactoryImpl.powerOff();
								msg.what = 310;
								msg.obj = str;
								handler.sendMessage(msg);
							}
						}
					}
					catch (Exception e)
					{
						// The card is switched off on a failed read too; a link that fails that as
						// well is left as it is, and 311 still goes out.
						try
						{
							connectFactoryImpl.powerOff();
						}
						catch (Exception ignored)
						{
						}
						msg.what = 311;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * 获取连接状态，获取当前与卡片的链接状态
	 * 
	 * @return
	 */
	public boolean linkLoveConnectState()
	{
		boolean linkState;
		if (connectFactoryImpl != null)
		{
			// With a link object present, the result is exactly the state the link reports; with
			// none, it is false.
			linkState = (boolean) connectFactoryImpl.getConnectState();
			LntLog("LINK", "连接状态 = " + linkState);
			if (linkState)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * 获取连接状态，获取当前与卡片的链接状态
	 * 
	 * @return
	 */
	public boolean connectState()
	{
		boolean linkState;
		if (connectFactoryImpl != null)
		{
			// Same logic as linkLoveConnectState.
			linkState = (boolean) connectFactoryImpl.getConnectState();
			LntLog("LINK", "连接状态 = " + linkState);
			if (linkState)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * 关闭与卡片的连接
	 * 
	 * @return true表示成功关闭,false表述失败关闭
	 */
	public boolean closeLinkLoveConnect(Context context)
	{
		boolean flag;
		// Closes only when the link reports a connection and the shared closeConnect flag is true.
		// Any exception from closeConnection reaches the caller here.
		if (linkLoveConnectState() && closeConnect)
		{
			flag = (boolean) connectFactoryImpl.closeConnection();
			LntLog("LINK", "=====断开连接=====" + flag);
			// Called after every close that passes the check, whatever closeConnection returned.
			ServiceUtils.OPEN_LINK_BLE(context);
			return flag;
		}
		else
		{
			LntLog("LINK", "=====断开连接=====" + false);
			return false;
		}
	}

	/**
	 * 关闭与卡片的连接
	 * 
	 * @return true表示成功关闭,false表述失败关闭
	 */
	public boolean closeConnect(Context context, final int typeCode)
	{
		boolean flag = false;
		if (connectState() && closeConnect)
		{
			try
			{
				// A failed close is printed and leaves flag false, so the method returns false
				// instead of throwing.
				flag = (boolean) connectFactoryImpl.closeConnection();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			LntLog("LINK", "=====断开连接=====" + flag);
			// Only device type 204 triggers OPEN_LINK_BLE after closing.
			if (typeCode == 204)
			{
				ServiceUtils.OPEN_LINK_BLE(context);
			}
			return flag;
		}
		else
		{
			LntLog("LINK", "=====断开连接=====" + false);
			return false;
		}
	}
}
