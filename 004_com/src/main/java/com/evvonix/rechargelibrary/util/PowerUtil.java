/*
 * Drives a Quintic Bluetooth wristband and its smart card through the shared static state in
 * LNTReData. findDevice connects and stores the device in LNTReData.device, and PowerOn, PowerOff
 * and Transmission then act on that device, doing nothing useful when it is null. Each
 * asynchronous callback moves onto the activity's UI thread before it logs or sends a Const code
 * to the caller's Handler. Transmission also builds reply text in LNTReData.tc_log and may chain a
 * further transmission for the same slot, so findDevice must complete before any card call.
 */
package com.evvonix.rechargelibrary.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticException;

public class PowerUtil {
    /**
     * Connects to the band and keeps the resulting device for every later card call. The device is
     * stored only when activity is non-null, so a null activity leaves LNTReData.device unchanged
     * and PowerOn, PowerOff and Transmission keep seeing the old value.
     */
    public static void findDevice(final Activity activity, final Context context, String mac) {
        LNTReData.LntLog("LNT", "连接手环    MAC：" + mac);
        QuinticCallback<QuinticDevice> quintic_callback = new QuinticCallback<QuinticDevice>() {
            @Override
            public void onComplete(QuinticDevice argument) {
                super.onComplete(argument);
                if (activity != null) {
                    // Assigned before the UI hop, so the device is already set when onComplete
                    // returns, not only once the log runnable has run.
                    LNTReData.device = argument;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LNTReData.LntLog("LNT", "连接成功");
                        }
                    });
                }
            }

            @Override
            public void onError(QuinticException exception) {
                super.onError(exception);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LNTReData.LntLog("LNT", "连接失败");
                        }
                    });
                }
            }
        };
        // Both a null and an empty mac select the factory's MAC-less lookup below.
        if (mac != null && !mac.isEmpty()) {
            LNTReData.quinticDeviceFactory.findDevice(mac, quintic_callback);

        } else {
            LNTReData.quinticDeviceFactory.findDevice(quintic_callback);
        }
    }

    /**
     * Flashes the band's LED and only logs completion, error and progress; nothing reaches a
     * Handler. activity is used in every callback without a null check, so unlike in findDevice it
     * must be non-null.
     */
    public static void led_show(final Activity activity, QuinticDevice device) {
        device.flashLed(new QuinticCallback<Void>() {

            @Override
            public void onComplete(Void argument) {
                super.onComplete(argument);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LNTReData.LntLog("LNT", "灯亮");
                    }
                });
            }

            @Override
            public void onError(QuinticException exception) {
                super.onError(exception);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LNTReData.LntLog("LNT", "灯亮失败");
                    }
                });

            }

            @Override
            public void onProgress(int progress) {
                super.onProgress(progress);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LNTReData.LntLog("LNT", "灯亮进度");
                    }
                });
            }
        });
    }

    /**
     * Powers the card off and, on completion, sends Const.CLOSE_SUCCESS to handler from the UI
     * thread. An error sends no message, and with no device the call has no effect; activity must
     * be non-null.
     */
    public static void PowerOff(final Context context, final Handler handler, final Activity activity) {
        if (LNTReData.device != null) {
            LNTReData.device.smartCardPowerOff(new QuinticCallback<Void>() {
                @Override
                public void onComplete(Void argument) {
                    super.onComplete(argument);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Message msg = new Message();
                            msg.what = Const.CLOSE_SUCCESS;
                            handler.sendMessage(msg);
                        }
                    });

                }

                @Override
                public void onError(QuinticException exception) {
                    super.onError(exception);
                }
            });
        }
    }

    /**
     * Powers the card on and reports Const.OPEN_SUCCESS or Const.OPEN_FAIL through handler on the
     * UI thread. With no device the only effect is a log line, and the caller gets no message.
     */
    public static void PowerOn(final Context context, final Handler handler, final Activity activity) {
        LNTReData.LntLog("LNT", "正在上电");
        if (LNTReData.device != null) {

            LNTReData.device.smartCardPowerOn(new QuinticCallback<Void>() {
                @Override
                public void onComplete(Void argument) {
                    super.onComplete(argument);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = Const.OPEN_SUCCESS;
                            handler.sendMessage(msg);
                        }
                    });
                }

                @Override
                public void onError(QuinticException exception) {
                    super.onError(exception);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = Const.OPEN_FAIL;
                            handler.sendMessage(msg);
                        }
                    });
                }
            });
        } else {
            LNTReData.LntLog("LNT", "无法连接设备");
        }
    }

    /**
     * Read at the end of each completion to decide whether TRANSMISSION_SUCCESS is sent. It is
     * static, so every Transmission call, including the chained one below, reads and writes the
     * same value.
     */
    static boolean flag = false;

    /**
     * Sends byte_array to the card and routes the reply by type: "balance", "record" and "query"
     * pass it to LNTReData.sms_input under rules on tab, and any other type collects it as text in
     * LNTReData.tc_log at index tc_byte_tab. A success message follows only when flag is set. On
     * error the card is powered off and TRANSMISSION_FAIL is sent.
     */
    public static void Transmission(byte[] byte_array, final Handler handler, final Activity activity, final Context context, final String type, final int tab) {

        if (LNTReData.device != null) {
            LNTReData.device.smartCardTransmission(byte_array, new QuinticCallback<byte[]>() {
                @Override
                public void onComplete(final byte[] result) {
                    super.onComplete(result);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (type.equals("balance")) {
                                // Tabs 0 and 1 pass the raw reply to sms_input, and tab 2 and up
                                // only format and log it. Either way flag is set and the formatted
                                // reply rides in msg.obj.
                                if (tab < 2) {
                                    LNTReData.sms_input(result, tab, handler);
                                } else {
                                    String balance = LNTReData.formatBytes(result);
                                    LNTReData.LntLog("LNT", "send result balance  " + balance);
                                }
                                flag = true;
                            } else if (type.equals("record")) {
                                // Tabs 0 and 1 reach sms_input before the response check and
                                // whatever its outcome.
                                if (tab < 2) {
                                    LNTReData.sms_input(result, tab, handler);
                                }

                                if (LNTReData.checkApduResponce(result)) {
                                    // Tabs 4 to 15 reach sms_input only when checkApduResponce
                                    // accepts the reply, and only then is flag set here. Accepted
                                    // replies for tabs 2, 3 and 16 up are just logged, and tabs 0
                                    // and 1 are excluded, so no reply is passed twice.
                                    if (tab > 3 && tab < 16) {
                                        LNTReData.sms_input(result, tab, handler);
                                    }
                                    flag = true;
                                    LNTReData.LntLog("LNT", "send result " + " record " + LNTReData.formatBytes(result));
                                }
                            } else if (type.equals("query")) {
                                // Every query reply goes to sms_input with its tab and always
                                // counts as success.
                                LNTReData.sms_input(result, tab, handler);
                                flag = true;
                            } else {

                                // Needs a reply of at least two bytes. A second-to-last byte of
                                // 0x61 marks the reply as incomplete, and the last byte is carried
                                // into the follow-up command.
                                if (result[result.length - 2] == (byte) 0x61) {
                                    LNTReData.LntLog("LNT", "数据未接收完");
                                    // A partial reply sends no success message; only the reply
                                    // that ends the chain does.
                                    flag = false;
                                    // Five-byte command with zeros in its first, third and fourth
                                    // bytes, 0xC0 second and the last reply byte fifth. It is sent
                                    // with an empty type and tab 0, so its reply comes back
                                    // through this same branch and replies chain until one no
                                    // longer ends in 0x61.
                                    byte[] bs = new byte[5];
                                    bs[1] = (byte) 0xc0;
                                    bs[4] = result[result.length - 1];
                                    PowerUtil.Transmission(bs, handler, activity, context, "", 0);
                                    String str_bq = LNTReData.formatBytes(result);
                                    // Adds this partial reply to the text already held for
                                    // tc_byte_tab, treating a null slot as empty and dropping the
                                    // last four characters of the formatted reply.
                                    LNTReData.tc_log[LNTReData.tc_byte_tab] = (LNTReData.tc_log[LNTReData.tc_byte_tab] != null ? LNTReData.tc_log[LNTReData.tc_byte_tab] : "") + str_bq.substring(0, str_bq.length() - 4);
                                } else {
                                    // A complete reply is appended to what earlier partial replies
                                    // left in the slot, or starts the slot when it is null; both
                                    // paths set flag.
                                    if (LNTReData.tc_log[LNTReData.tc_byte_tab] != null) {
                                        flag = true;
                                        LNTReData.tc_log[LNTReData.tc_byte_tab] = LNTReData.tc_log[LNTReData.tc_byte_tab] + LNTReData.formatBytes(result);
                                    } else {
                                        flag = true;
                                        LNTReData.tc_log[LNTReData.tc_byte_tab] = LNTReData.formatBytes(result);
                                    }
                                }

                                LNTReData.LntLog("LNT", "send Result " + LNTReData.tc_log[LNTReData.tc_byte_tab]);
                            }

                            if (flag) {
                                Message msg = new Message();
                                msg.what = Const.TRANSMISSION_SUCCESS;
                                // Only balance replies carry data in msg.obj; for every other type
                                // it stays null.
                                if (type.equals("balance")) {
                                    msg.obj = LNTReData.formatBytes(result);
                                }
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }

                @Override
                public void onProgress(int progress) {
                    super.onProgress(progress);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onError(final QuinticException exception) {
                    super.onError(exception);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LNTReData.LntLog("LNT", "send error " + exception.getMessage());
                            Toast.makeText(activity, "#2 过程失败" + exception.getMessage(), Toast.LENGTH_LONG).show();
                            // When PowerOff completes it sends CLOSE_SUCCESS to this same handler,
                            // so the caller can receive that as well as TRANSMISSION_FAIL, in an
                            // order set by the card's response.
                            PowerUtil.PowerOff(context, handler, activity);
                            Message msg = new Message();
                            msg.what = Const.TRANSMISSION_FAIL;
                            handler.sendMessage(msg);
                        }
                    });
                }
            });
        }
    }
}
