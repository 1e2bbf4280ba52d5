/*
 * Reads a card balance, and with flag set some extra card info, from one of several wristband or
 * card readers chosen by typeCode, and reports the result through BalanceCallbackInterface. The
 * public entry points store their arguments in instance fields, make sure Bluetooth is on, then
 * connect or reuse a connection and power the card on. Everything after that arrives as Messages
 * on handler, which either advances the command sequence or parses a finished reply, then calls
 * onSuccess or onFail. For type 200, handler sends zl_str one command per TRANSMISSION_SUCCESS,
 * with commandIndex as the cursor, while the other types receive a reply string that parseStr
 * splits. Shared state lives in static LNTReData fields (device, business, MAC, preferences), and
 * onClose nulls activity so that late messages are ignored.
 */
package com.evvonix.rechargelibrary.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import cn.paycloud.quinticble.QuinticException;

import com.evvonix.connectfactorylibrary.ConnectReturnImpl;
import com.evvonix.rechargelibrary.util.ConnectImplUtil;
import com.evvonix.rechargelibrary.util.Const;
import com.evvonix.rechargelibrary.util.DialogWait;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.OMAUtil;
import com.evvonix.rechargelibrary.util.PayControl;
import com.evvonix.rechargelibrary.util.PowerUtil;
import com.evvonix.rechargelibrary.util.WatchUtil;
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;

public class Balance implements CloseCallbackInterface {
    /**
     * activity also acts as a liveness flag: onClose sets it to null, and handler and the
     * findDevice callbacks then do nothing.
     */
    Activity activity;
    Context context;

    /**
     * Loaded from the "mac" preference only on the type-200 path, so it stays null until such a
     * query runs. An empty value makes findDevice scan for any device and ask the user to confirm
     * it.
     */
    private String MAC;
    /**
     * isShowing gates every wait-dialog show and dismiss. flag adds a sixth command for type 200
     * and makes parseStr decode the extra info.
     */
    private boolean isShowing, flag;
    private int typeCode;
    private DialogWait mDialogWait;
    private DialogCollections mDialogShConnect;
    /**
     * Commands sent in order for type 200, and both public entry points refill them. Slot 5 is
     * written only when flag is true, so a later call with flag false leaves the old value in
     * place, but that value is never sent because the send limit is then 5.
     */
    public byte zl_str[][] = new byte[6][];
    /**
     * Counts replies in the type-200 sequence. It starts at 1 because OPEN_SUCCESS sends slot 0
     * itself, and it goes back to 1 after a reported balance or a TRANSMISSION_FAIL.
     */
    private int commandIndex = 1;
    /** The balance read at the fifth reply, kept for the report after the sixth when flag is true. */
    private String flagBalance;
    ConnectImplUtil mConnectImplUtil;
    public BalanceCallbackInterface balanceCallback;

    /**
     * Entry point for types 200 to 204. Each call overwrites the shared fields and registers this
     * instance as BalanceUtil.closeInterface, so onClose reaches only the latest query. A typeCode
     * other than 200, 202, 203 or 204 sets up the dialogs and the commands but starts nothing.
     */
    public void queryBalance(final Activity activity, Context context,
                             final int typeCode, final boolean flag,
                             boolean isShowing, final BalanceCallbackInterface balanceCallback) {
        this.activity = activity;
        this.context = context;
        this.typeCode = typeCode;
        this.isShowing = isShowing;
        this.flag = flag;
        this.balanceCallback = balanceCallback;
        BalanceUtil.closeInterface = this;
        mConnectImplUtil = new ConnectImplUtil();
        mDialogWait = new DialogWait(this.context);
        mDialogShConnect = new DialogCollections(this.context);
        LNTReData.quinticDeviceFactory = QuinticDeviceFactory.getInstance(context);//初始化手环设备工厂
        // The saved wristband MAC and the per-type BLE MACs are read from this private preference
        // file by later steps through LNTReData.mShared.
        LNTReData.mShared = context.getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);

        /**
         * < 查询余额
         */
        zl_str[0] = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1};
        zl_str[1] = new byte[]{0x00, (byte) 0xB0, (byte) 0x95, 0x08, 0x08};
        zl_str[2] = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1};
        zl_str[3] = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xAD, (byte) 0xF3};
        zl_str[4] = new byte[]{(byte) 0x80, (byte) 0x5C, 0x00, 0x02, 0x04};
        if (flag)
            zl_str[5] = new byte[]{0x00, (byte) 0xb2, (byte) 0x18, 0x40, 0x00};

        if (typeCode == 200) {

            // Set to "" so the later isEmpty checks and findDevice always see a non-null string.
            MAC = LNTReData.mShared.getString("mac", "");
            if (TextUtils.isEmpty(MAC)) {
                MAC = "";
            }
            // setBluetooth returns false both on failure and while waiting for the user to allow
            // Bluetooth. In the waiting case, handler's BLUETOOTH_ISOPEN case later resumes at
            // findDevice for type 200.
            if (setBluetooth(activity, context)) {
                // A device cached by an earlier find is powered on directly. onClose clears the
                // cache, so the query after a close scans again.
                if (LNTReData.device == null)
                    findDevice(context, MAC);
                else {
                    mDialogWait.setTips("正在查询请稍候...");
                    mDialogWaitShow();
                    PowerUtil.PowerOn(context, handler, activity);
                }
            }
        } else if (typeCode == 202) {
            PayControl pay = new PayControl(this.context);
            // The watch path goes on only when PayControl.checkUpdateInfo accepts the package
            // name. Otherwise nothing is shown and no callback is made.
            if (pay.checkUpdateInfo("com.garbebex.sharkeyII")) {
                if (setBluetooth(activity, context)) {
                    mDialogWait.setTips("正在查询请稍候...");
                    mDialogWaitShow();
                    // LNTReData.business is the shared watch connection. When it is null, the code
                    // connects first. An existing one is used only if bleState is true; otherwise
                    // the user is offered the companion app.
                    if (LNTReData.business == null) {
                        WatchUtil.connectWatch(context, handler);
                    } else {
                        if (LNTReData.business.bleState())
                            WatchUtil.getWatchBalance(handler, flag);
                        else {
                            mDialogWaitDismiss();
                            showStartAppDialog();
                        }
                    }
                }
            }
        } else if (typeCode == 203) {
            // Type 203 skips setBluetooth and the wait dialog. connect is given handler, whose
            // OMA_CONNECT case opens communication and asks for the balance. An exception here is
            // dropped with no callback.
            try {
                OMAUtil.connect(context, handler);
            } catch (Exception e) {
            }
        } else if (typeCode == 204) {
            // Without a saved linklove_mac, onFail fires at once, before any Bluetooth check or
            // dialog.
            LNTReData.LINKLOVE_MAC = LNTReData.mShared.getString("linklove_mac", "");
            if (TextUtils.isEmpty(LNTReData.LINKLOVE_MAC)) {
                balanceCallback.onFail("设备号不能为空");
                return;
            }
            if (setBluetooth(activity, context)) {
                mDialogWait.setTips("正在查询请稍候...");
                mDialogWaitShow();
                // An open LinkLove connection is reused, going straight to power-on and the
                // balance read.
                if (!mConnectImplUtil.linkLoveConnectState()) {
                    connectLinkLove();
                } else {
                    queryBalance();
                }
            }
        }
    }

    /**
     * Returns true only when the SDK level is at least 18, an adapter exists and it is already
     * enabled. If Bluetooth is off, the user is asked. Yes turns it on and starts a poll thread;
     * no reports onFail.
     */
    @SuppressLint("NewApi")
    private boolean setBluetooth(final Activity activity, final Context context) {
        boolean isopen;
        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (LNTReData.getSDKVersionNumber() < 18) {
            isopen = false;
            showToast(context, "此功能要求 Android 4.3以上版本");
        } else if (mBluetoothAdapter == null) {
            isopen = false;
            showToast(context, "该设备不支持蓝牙");
        } else if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                mDialogShConnect.setDialogText("手环查询余额必须开启手机蓝牙，是否允许?");
                mDialogShConnect.setDialogListener(new DialogListener() {
                    @Override
                    public void positive(Object... key) {
                        mDialogWait.setTips("正在开启蓝牙...");
                        mDialogWaitShow();
                        mBluetoothAdapter.enable();
                        // The thread checks isEnabled in a loop with no sleep or timeout. It posts
                        // BLUETOOTH_ISOPEN only once the adapter reports enabled, and handler then
                        // resumes the connect step for typeCode.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                                final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                                boolean isopen = false;
                                while (true) {
                                    LNTReData.LntLog("LNT", "isopen = " + mBluetoothAdapter.isEnabled());
                                    if (mBluetoothAdapter.isEnabled()) {
                                        LNTReData.LntLog("LNT", "msg.what = 202");
                                        isopen = true;
                                        Message msg = new Message();
                                        msg.what = Const.BLUETOOTH_ISOPEN;
                                        handler.sendMessage(msg);
                                        break;
                                    }

                                    if (isopen)
                                        break;
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void negative() {
                        balanceCallback.onFail("手环连接失败");
                    }
                });
                if (mDialogShConnect != null
                        && !mDialogShConnect.isShowing())
                    mDialogShConnect.show();
                // False here means pending rather than refused: the caller stops, and the flow
                // restarts from handler's BLUETOOTH_ISOPEN case.
                isopen = false;
            } else
                isopen = true;
        } else
            isopen = true;
        return isopen;
    }


    /**
     * Entry point for BLE card types; the BLUETOOTH_ISOPEN case treats any typeCode above 204 this
     * way. Unlike queryBalance, it does not branch on typeCode or create the Quintic device
     * factory. It connects through connectBle when ConnectImplUtil reports no connection, and
     * otherwise powers on directly.
     */
    public void queryBleBalance(final Activity activity, Context context, int typeCode, boolean flag,
                                boolean isShowing, final BalanceCallbackInterface balanceCallback) {
        this.activity = activity;
        this.context = context;
        this.typeCode = typeCode;
        this.isShowing = isShowing;
        this.flag = flag;
        this.balanceCallback = balanceCallback;
        BalanceUtil.closeInterface = this;
        mConnectImplUtil = new ConnectImplUtil();
        mDialogWait = new DialogWait(this.context);
        mDialogShConnect = new DialogCollections(this.context);
        LNTReData.mShared = context.getSharedPreferences("recharge_mac", Context.MODE_PRIVATE);
        /**
         *  查询余额
         */
        zl_str[0] = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1};
        zl_str[1] = new byte[]{0x00, (byte) 0xB0, (byte) 0x95, 0x08, 0x08};
        zl_str[2] = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1};
        zl_str[3] = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xAD, (byte) 0xF3};
        zl_str[4] = new byte[]{(byte) 0x80, (byte) 0x5C, 0x00, 0x02, 0x04};
        if (flag)
            zl_str[5] = new byte[]{0x00, (byte) 0xb2, (byte) 0x18, 0x40, 0x00};

        if (setBluetooth(activity, context)) {
            mDialogWait.setTips("正在查询请稍候...");
            mDialogWaitShow();
            if (!mConnectImplUtil.connectState())
                connectBle(typeCode);
            else
                // 查询余额
                queryBleBalance(typeCode);
        }
    }

    //查询手环设备
    public void findDevice(final Context context, String findMac) {
        // Scans for the device at findMac, or for any device when findMac is empty. On success the
        // device is cached in LNTReData.device, and the rest runs on the UI thread. On error, a
        // retry prompt is shown instead.
        LNTReData.LntLog("LNT", "连接手环    MAC：" + findMac);
        mDialogWait.setTips("正在连接手环...");
        mDialogWaitShow();
        QuinticCallback<QuinticDevice> quintic_callback = new QuinticCallback<QuinticDevice>() {
            @Override
            public void onComplete(QuinticDevice d) {
                super.onComplete(d);
                // Skipped after onClose, so a late scan result neither caches the device nor shows
                // dialogs.
                if (activity != null) {
                    LNTReData.device = d;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Branches on the saved MAC field, not on findMac. With no saved MAC,
                            // the LED is flashed so the user can tell whether the found device is
                            // theirs before it is used.
                            if (TextUtils.isEmpty(MAC)) {
                                led_show(activity, LNTReData.device);
                                mDialogWaitDismiss();
                                mDialogShConnect.setDialogListener(new DialogListener() {
                                    public void positive(Object... key) {
                                        mDialogWait.setTips("正在查询请稍候...");
                                        mDialogWaitShow();
                                        // The confirmed address is saved as "mac", so the next
                                        // queryBalance loads it into MAC and skips this prompt.
                                        // PowerOn is handed handler, which receives the
                                        // OPEN_SUCCESS or OPEN_FAIL outcome.
                                        LNTReData.MAC = LNTReData.device.getAddress().trim();
                                        LNTReData.putString("mac", LNTReData.MAC);
                                        PowerUtil.PowerOn(context, handler, activity);
                                    }

                                    @Override
                                    public void negative() {
                                        // Saying no rescans for any device; this repeats until the
                                        // user confirms or the scan fails.
                                        findDevice(context, "");
                                    }
                                });
                                mDialogShConnect.setDialogText("您的手环是否已经点亮?");
                                if (mDialogShConnect != null
                                        && !mDialogShConnect.isShowing())
                                    mDialogShConnect.show();
                            } else {
                                mDialogWait.setTips("正在查询请稍候...");
                                mDialogWaitShow();
                                LNTReData.MAC = LNTReData.device.getAddress().trim();
                                LNTReData.putString("mac", LNTReData.MAC);
                                PowerUtil.PowerOn(context, handler, activity);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(QuinticException e) {
                super.onError(e);
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mDialogWaitDismiss();
                            mDialogShConnect.setDialogText("连接超时是否重新连接?");
                            mDialogShConnect.setDialogListener(new DialogListener() {
                                public void positive(Object... key) {
                                    // A retry scans with the saved MAC, so with none saved it
                                    // again accepts any device.
                                    findDevice(context, MAC);
                                }

                                @Override
                                public void negative() {
                                    mDialogWaitDismiss();
                                    balanceCallback.onFail("手环连接失败");
                                }
                            });
                            if (mDialogShConnect != null
                                    && !mDialogShConnect.isShowing())
                                mDialogShConnect.show();
                        }
                    });
            }
        };
        if (findMac == null || findMac.isEmpty()) {
            LNTReData.quinticDeviceFactory.findDevice(quintic_callback);
        } else {
            LNTReData.quinticDeviceFactory.findDevice(findMac, quintic_callback);
        }
    }

    /**
     * Asks the device to flash its LED. The completion, error and progress callbacks post empty
     * runnables, so the outcome is ignored and nothing waits on it.
     */
    private void led_show(final Activity activity, QuinticDevice d) {
        d.flashLed(new QuinticCallback<Void>() {

            @Override
            public void onComplete(Void argument) {
                super.onComplete(argument);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onError(QuinticException exception) {
                super.onError(exception);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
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
        });
    }

    private void showToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }


    /**
     * Built at construction with the no-argument Handler constructor, so it runs on the looper of
     * the thread that created this Balance. Every balanceCallback call made from here happens on
     * that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (activity != null) {
                String cardid = "";
                switch (msg.what) {
                    case Const.OPEN_SUCCESS:
                        //上电成功
                        LNTReData.LntLog("LNT", "上电成功");
                        // Power-on starts the sequence with slot 0. The reply to slot 0 is the
                        // first TRANSMISSION_SUCCESS, and it is seen with commandIndex 1.
                        PowerUtil.Transmission(zl_str[0], handler, activity, context,
                                "balance", 0);
                        break;
                    case Const.TRANSMISSION_SUCCESS:
                        //发送成功
                        int max_length = 5;
                        // With flag, the limit is 6, so the reply to slot 4 (commandIndex 5) still
                        // sends slot 5 before the balance is parsed.
                        if (flag) max_length = 6;
                        // Trace without flag: the replies at index 1 to 4 send slots 1 to 4 and
                        // increment the index. The reply at index 5 sends nothing and is parsed as
                        // the balance.
                        if (commandIndex < max_length) {
                            LNTReData.LntLog("LNT", "send  " + commandIndex);
                            PowerUtil.Transmission(zl_str[commandIndex], handler,
                                    activity, context, "balance", commandIndex);
                        }
                        // commandIndex == 5 means this is the response to zl_str[4]. The last 4
                        // characters are the status suffix. For example, "000003E89000" becomes
                        // "000003E8" before sh_log_cost.
                        if (commandIndex == 5) {
                            //截取余额
                            String strings = "-";
                            String msgStr = (String) msg.obj;
                            strings = msgStr.substring(0, msgStr.length() - 4);
                            strings = LNTReData.sh_log_cost(strings);
                            // Without flag the balance is final: the card is powered off, sh_ljid
                            // is reported as the card id with no extra info, and the index is
                            // reset for the next query.
                            if (!flag) {
                                //余额
                                PowerUtil.PowerOff(context, handler, activity);
                                balanceCallback.onSuccess("SUCCESS", strings,
                                        LNTReData.sh_ljid, null);
                                LNTReData.LntLog("LNT", "余额" + strings);
                                commandIndex = 1;
                                mDialogWaitDismiss();
                            } else {
                                // The balance waits for the sixth reply, which comes next.
                                flagBalance = strings;
                                commandIndex++;
                            }
                        } else if (flag && commandIndex == 6) {
                            //解析附加信息
                            String strings = flagBalance;
                            // The reply to slot 5 is joined to the saved balance with "&", so
                            // parseStr reads it as the second part. A reply without the 9000
                            // ending, or one too short to decode, gives a null value while the
                            // balance is still reported.
                            String msgStr = (String) msg.obj;
                            String value = parseStr(strings + "&" + msgStr, "value", flag);
                            PowerUtil.PowerOff(context, handler, activity);
                            balanceCallback.onSuccess("SUCCESS", strings,
                                    LNTReData.sh_ljid, value);
                            LNTReData.LntLog("LNT", "余额" + strings);
                            commandIndex = 1;
                            mDialogWaitDismiss();
                        } else
                            commandIndex = commandIndex + 1;
                        break;

                    // Any failed step abandons the sequence. Resetting the index makes the next
                    // query count from 1 again.
                    case Const.TRANSMISSION_FAIL:
                        //发送失败
                        commandIndex = 1;
                        balanceCallback.onFail("查询失败");
                        mDialogWaitDismiss();
                        break;
                    case Const.OPEN_FAIL:
                        LNTReData.LntLog("LNT", "上电失败");
                        mDialogWaitDismiss();
                        balanceCallback.onFail("上电失败");
                        break;
                    // Continues type 203. Any exception while opening the channel or requesting
                    // the balance becomes a toast, and no onFail is sent.
                    case Const.OMA_CONNECT:
                        try {
                            OMAUtil.openCommunication();
                            OMAUtil.getBalance(handler, flag);
                        } catch (Exception e) {
                            Toast.makeText(context, "此手机暂不支持该功能！",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // 200, 202, 204 and the BLE types above 204 have a connect step to resume
                    // here. Other type codes do nothing on 209.
                    case Const.BLUETOOTH_ISOPEN:
                        if (typeCode == 200)
                            findDevice(context, MAC);
                        else if (typeCode == 202) {
                            mDialogWaitDismiss();
                            WatchUtil.connectWatch(context, handler);
                        } else if (typeCode == 204) {
                            connectLinkLove();
                        } else if (typeCode > 204) {
                            connectBle(typeCode);
                        }
                        break;
                    // Repeats the bleState branch from queryBalance: it reads the balance when the
                    // watch link is up, and otherwise offers the companion app.
                    case Const.WATCH_CONNECT_SUCCESS:
                        if (LNTReData.business.bleState())
                            WatchUtil.getWatchBalance(handler, flag);
                        else {
                            mDialogWaitDismiss();
                            showStartAppDialog();
                        }
                        break;
                    // msg.obj is read as "balance&extra". parseStr takes the part before the first
                    // "&" as the balance, and only with flag decodes the part after it.
                    case 306:
                        LNTReData.LntLog("LINK", "====余额查询成功====");
                        mDialogWaitDismiss();
                        String strings = "-";
                        String msgStr = (String) msg.obj;
                        strings = parseStr(msgStr, "balance", flag);
                        String watchTransCarInfo = null;
                        if (flag) {
                            watchTransCarInfo = parseStr(msgStr, "value", flag);
                        }
                        // The card id defaults to wq_ljid and is replaced per type. Types 203 and
                        // 204 close their connections before reporting; 202 and the BLE types do
                        // not.
                        cardid = LNTReData.wq_ljid;

                        if (typeCode == 203) {
                            OMAUtil.closeConnect();
                            cardid = LNTReData.oma_ljid;
                        } else if (typeCode == 204) {
                            //下电
                            Object powerOff = LNTReData.connectFactoryImpl.powerOff();
                            Log.i("LINK", "下电状态 = " + powerOff);
                            closeLinklove();
                            cardid = LNTReData.linklove_ljid;
                        } else if (typeCode > 204) {
                            cardid = LNTReData.ble_ljid;
                        }
                        balanceCallback.onSuccess("SUCCESS", strings, cardid,
                                watchTransCarInfo);
                        break;
                    // Closes the OMA, LinkLove or BLE connection according to typeCode (the last
                    // two only when closeConnect allows), then reports onFail. Types 200 and 202
                    // only report.
                    case 307:
                        mDialogWaitDismiss();
                        if (typeCode == 203)
                            OMAUtil.closeConnect();
                        else if (typeCode == 204) {
                            closeLinklove();
                        } else if (typeCode > 204) {
                            closeBle(typeCode);
                        }
                        balanceCallback.onFail("查询失败");

                        break;
                }
            } else {
                if (LNTReData.business != null)
                    LNTReData.business = null;
            }
        }
    };

    /**
     * Both wait-dialog helpers do nothing when the caller passed isShowing false. They also check
     * the dialog's own state, so repeated calls neither show it twice nor dismiss it twice.
     */
    final void mDialogWaitDismiss() {
        if (isShowing && mDialogWait.isShowing()) {
            mDialogWait.dismiss();
        }
    }

    final void mDialogWaitShow() {
        if (isShowing && !mDialogWait.isShowing()) {
            mDialogWait.show();
        }
    }

    /**
     * Splits str on "&". For a type ending in "balance", it returns the first part unchanged. For
     * "value", it returns null unless the second part ends in 9000; otherwise it keeps characters
     * 6 to 9 as text and converts the hex pairs at 10, 12 and 14 to decimal. Example: a second
     * part of "AABBCC0001020A0B9000" gives "0001&2&10&11". Any exception, such as a missing second
     * part, fewer than 16 characters or non-hex digits, yields null. Any other type returns "-".
     */
    private String parseStr(final String str, String type, boolean flag) {
        String strings = "-";
        try {
            if (type.endsWith("balance")) {
                String[] info = str.split("&");
                strings = info[0];
            } else if (type.endsWith("value")) {
                String[] value = str.split("&");

                strings = value[1];
                if (strings.substring(strings.length() - 4, strings.length()).equals(
                        "9000")) {
                    String grade = strings.substring(6, 10);
                    String grade_buse = strings.substring(10, 12);
                    grade_buse = Integer.parseInt(grade_buse, 16) + "";
                    String grade_metro = strings.substring(12, 14);
                    grade_metro = Integer.parseInt(grade_metro, 16) + "";
                    String grade_sum = strings.substring(14, 16);
                    grade_sum = Integer.parseInt(grade_sum, 16) + "";
                    strings = grade + "&" + grade_buse + "&" + grade_metro + "&"
                            + grade_sum;
                } else {
                    strings = null;
                }
            }
            return strings;
        } catch (Exception e) {
            strings = null;
            return strings;
        }
    }

    /**
     * 如果手环是没有连接状态下 提示去打开应用连接
     */
    private void showStartAppDialog() {
        mDialogShConnect.setDialogText("握奇手环未连接,是否打开握奇穿戴APP连接手环?");
        mDialogShConnect.setDialogListener(new DialogListener() {
            @Override
            public void positive(Object... key) {
                WatchUtil.startWatchApp(context);
            }

            @Override
            public void negative() {
                // Dropping the shared watch connection means the next type-202 query starts with
                // connectWatch instead of checking bleState again.
                LNTReData.business = null;
            }
        });
        if (mDialogShConnect != null && !mDialogShConnect.isShowing()) {
            mDialogShConnect.show();
        }
    }

    /**
     * 连接LINKLOVE卡
     */
    final void connectLinkLove() {
        // The connect state read here is only logged; the connection is attempted either way.
        boolean connectState = (Boolean) LNTReData.connectFactoryImpl.getConnectState();
        LNTReData.LntLog("LINK", "连接状态：" + connectState);
        LNTReData.connectFactoryImpl.connection(context, LNTReData.LINKLOVE_MAC, new ConnectReturnImpl() {
            @Override
            public void connectResult(boolean connectState, String mac) {
                if (connectState) {
                    // The address reported by the connection is saved back as linklove_mac before
                    // the power-on and balance read.
                    LNTReData.putString("linklove_mac", mac);
                    queryBalance();
                } else {
                    mDialogWaitDismiss();
                    mDialogShConnect.setDialogText("手环连接失败是否重连");
                    mDialogShConnect.setDialogListener(new DialogListener() {

                        @Override
                        public void positive(Object... key) {
                            // A retry calls connectLinkLove again with the same LINKLOVE_MAC, and
                            // keeps doing so for as long as the user answers yes.
                            connectLinkLove();
                        }

                        @Override
                        public void negative() {
                            balanceCallback.onFail("连接手环失败");
                        }
                    });
                    if (mDialogShConnect != null
                            && !mDialogShConnect.isShowing())
                        mDialogShConnect.show();
                }
            }
        });
    }

    /**
     * 连接蓝牙卡
     */
    private void connectBle(final int typeCode) {
        boolean connectState = (Boolean) LNTReData.connectFactoryImpl.getConnectState();
        LNTReData.LntLog("LINK", "连接状态：" + connectState);
        // The address comes from the per-type key typeCode + "_mac" (for example "205_mac" for
        // type 205), and is "" when none is saved.
        LNTReData.connectFactoryImpl.connection(context, LNTReData.mShared.getString(typeCode + "_mac", ""), new ConnectReturnImpl() {
            @Override
            public void connectResult(boolean connectState, String mac) {
                if (connectState) {
                    // The address is saved under the same per-type key, then the private
                    // queryBleBalance powers the card on.
                    LNTReData.putString(typeCode + "_mac", mac);
                    queryBleBalance(typeCode);
                } else {
                    mDialogWaitDismiss();
                    mDialogShConnect.setDialogText("手环连接失败是否重连");
                    mDialogShConnect.setDialogListener(new DialogListener() {

                        @Override
                        public void positive(Object... key) {
                            connectBle(typeCode);
                        }

                        @Override
                        public void negative() {
                            balanceCallback.onFail("连接手环失败");
                        }
                    });
                    if (mDialogShConnect != null
                            && !mDialogShConnect.isShowing())
                        mDialogShConnect.show();
                }
            }
        });
    }

    /**
     * Gets an empty Message from the LinkLove power-on thread, so the failure is reported on this
     * handler's thread instead of the worker's. It closes the LinkLove connection without checking
     * its state.
     */
    private Handler powerOn = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mDialogWaitDismiss();
            mConnectImplUtil.closeLinkLoveConnect(context);
            balanceCallback.onFail("上电失败");
        }
    };

    /**
     * 关闭LINKLOVE连接
     */
    private void closeLinklove() {
        Log.i("LINK", "LNTReData.closeConnect = " + LNTReData.closeConnect);
        // Connections are closed after a query only when the shared closeConnect flag is set.
        // Otherwise they stay open, and the next query finds them connected and reuses them.
        if (LNTReData.closeConnect)
            mConnectImplUtil.closeLinkLoveConnect(context);
    }

    /**
     * msg.what carries the typeCode, so closeConnect closes the matching BLE connection.
     */
    private Handler powerOnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mDialogWaitDismiss();
            mConnectImplUtil.closeConnect(context, msg.what);
            if (balanceCallback != null)
                balanceCallback.onFail("上电失败");
        }
    };

    /**
     * 关闭蓝牙卡连接
     */
    private void closeBle(int typeCode) {
        if (LNTReData.closeConnect)
            mConnectImplUtil.closeConnect(context, typeCode);
    }

    /**
     * 查询LINKLOVE卡余额
     */
    private void queryBalance() {
        // Runs on a worker thread, and powerOn's result must be a Boolean. True passes handler to
        // ConnectImplUtil.getBalance. False closes the connection if it is still open and reports
        // through powerOn. A null result ends the thread with no callback and leaves the wait
        // dialog up.
        new Thread(new Runnable() {

            @Override
            public void run() {
                //上电
                Object powerState = LNTReData.connectFactoryImpl.powerOn();
                LNTReData.LntLog("LINK", "上电是否成功：" + powerState);
                if (powerState != null) {
                    boolean isPower = (boolean) powerState;
                    if (isPower)
                        mConnectImplUtil.getBalance(handler, isPower);
                    else {
                        if (mConnectImplUtil.linkLoveConnectState())
                            mConnectImplUtil.closeLinkLoveConnect(context);
                        Message msg = new Message();
                        powerOn.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Same power-on pattern for BLE types. typeCode is passed to getBleBalance and, on failure,
     * carried in msg.what to powerOnHandler.
     */
    private void queryBleBalance(final int typeCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //上电
                Object powerState = LNTReData.connectFactoryImpl.powerOn();
                LNTReData.LntLog("LINK", "上电是否成功：" + powerState);
                if (powerState != null) {
                    boolean isPower = (boolean) powerState;
                    if (isPower)
                        mConnectImplUtil.getBleBalance(handler, isPower, typeCode);
                    else {
                        if (mConnectImplUtil.connectState())
                            mConnectImplUtil.closeConnect(context, typeCode);
                        Message msg = new Message();
                        msg.what = typeCode;
                        powerOnHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Reached through BalanceUtil.closeInterface. Nulling activity makes handler and the find
     * callbacks ignore later results. Clearing the shared device and watch connection makes the
     * next query scan or connect again.
     */
    @Override
    public void onClose() {
        this.activity = null;
        if (LNTReData.business != null)
            LNTReData.business = null;
        if (LNTReData.device != null)
            LNTReData.device = null;
        LNTReData.LntLog("LNT", "activity  close ");
    }

    // 供同包回调类访问私有成员
    static String getMac(Balance balance) {
        // Returns the MAC loaded by queryBalance, which is null until a type-200 query has run.
        return balance.MAC;
    }

    static void ledShow(Balance balance, Activity activity, QuinticDevice device) {
        balance.led_show(activity, device);
    }

    static DialogCollections getDialogShConnect(Balance balance) {
        return balance.mDialogShConnect;
    }

    static DialogWait getDialogWait(Balance balance) {
        return balance.mDialogWait;
    }
}
