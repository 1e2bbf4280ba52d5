/*
 * Runs one NFC card query, either a balance read or a transaction record read chosen by the
 * queryType extra, and hands the result to a static callback before finishing. onResume checks NFC
 * support and state, then enables foreground dispatch so that a tapped card arrives in
 * onNewIntent. For a balance query, the tag is wrapped in an LntNfc kept in the shared
 * LNTReData.nfc field. A success message on mBalanceHandler then triggers nfcSend, which sends the
 * fixed commands built in initSendData one at a time through that object. For a record query,
 * NfcRecord posts its result to mRecordHandler, which fills the LNTReData sh_* arrays and builds
 * the sorted list passed to recordCallback.
 */
package com.evvonix.rechargelibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.evvonix.nfclibrary.NfcLogicalNo;
import com.evvonix.nfclibrary.NfcRecord;
import com.evvonix.rechargelibrary.impl.BalanceCallbackInterface;
import com.evvonix.rechargelibrary.impl.RecordCallbackInterface;
import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.JsonUtil;
import com.evvonix.rechargelibrary.util.LNTReData;
import com.evvonix.rechargelibrary.util.LntNfc;
import com.evvonix.rechargelibrary.util.NFCUtil;
import com.evvonix.rechargelibrary.util.Verification;
import com.evvonix.rechargelibrary.view.DialogOpenNfc;
import com.evvonix.rechargelibrary.view.DialogView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NfcQueryActivity extends Activity {

    /**
     * Read from the "flag" extra, false when absent; when true, the balance run sends a sixth
     * command and reports threshold data as the callback's fourth argument.
     */
    private boolean flag;
    /**
     * Command byte arrays that nfcSend sends in index order; built once in onCreate with 5
     * entries, or 6 when flag is true.
     */
    private byte[][] zl_str;

    private NfcAdapter mNfcAdapter;
    private NFCUtil mNfcUtil;
    private PendingIntent mPendingIntent;
    private DialogOpenNfc mDialogOpenNfc;
    private DialogView mDialogView;

    /**
     * Compared with "balance" and "record" in onNewIntent; any other value makes a discovered tag
     * do nothing.
     */
    private String queryType;
    private static final int QUERY_SUCCESS = 0;
    private static final int QUERY_FAILED = 1;
    private Activity activity;

    /**
     * Static, so the caller sets them before starting this activity; when balanceCallback is null
     * the result is dropped and a successful balance run does not finish the activity.
     */
    public static BalanceCallbackInterface balanceCallback;
    public static RecordCallbackInterface recordCallback;
    /**
     * Holds the last list built by mRecordHandler.
     */
    private List<Map<String, Object>> list_record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout is looked up by name at runtime instead of through a generated R constant.
        setContentView(CPResourceUtil.getLayoutId(this, "lntsdk_nfc_query"));

        Intent intent = getIntent();
        queryType = intent.getStringExtra("queryType");
        flag = intent.getBooleanExtra("flag",false);

        mNfcUtil = new NFCUtil(this);
        mDialogOpenNfc = new DialogOpenNfc(this);
        mDialogView = new DialogView(this,
                getResources().getIdentifier("lntsdk_please", "drawable", getPackageName()),
                "请把卡片放在感应区！");

        activity = this;
        // Gives LNTReData a static handle to the private "recharge_mac" preferences.
        LNTReData.mShared = getSharedPreferences(
                "recharge_mac", Activity.MODE_PRIVATE);

        // Must run after flag is read, because flag decides how many commands initSendData builds.
        initSendData();

        setListener();
    }

    //对话框事件
    private void setListener(){
        // Back on either dialog closes it and the activity; returning true consumes the key so no
        // further back handling runs.
        mDialogOpenNfc.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    dialog.dismiss();
                    finish();
                    LNTReData.LntLog("NFC", "===========finish========");
                    return true;
                }
                return false;
            }
        });

        mDialogView.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    dialog.dismiss();
                    finish();
                    LNTReData.LntLog("NFC", "===========finish========");
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        // nfcIsOpen sets mNfcAdapter and mPendingIntent only when NFC is on, so while NFC is off
        // no dispatch is enabled and the next onResume checks again.
        nfcIsOpen();
        if(mNfcAdapter!=null){
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
                    NFCUtil.getmFilter(), NFCUtil.getmTecList());
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Foreground dispatch must end before the activity leaves the foreground; onResume enables
        // it again.
        if(mNfcAdapter!=null){
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * The objects built in onNewIntent are given this handler; what 0 signals success, and 1
     * signals failure with msg.obj as the error text.
     */
    private Handler mBalanceHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case QUERY_SUCCESS:
                    // Relies on LNTReData.nfc having been set by onNewIntent for the current tag.
                    LNTReData.nfc.NfcReset();
                    //发送指令条数
                    int length = 5;
                    if(flag){
                        length = 6;
                    }
                    // The count must match the size of zl_str; both are chosen by the same flag.
                    nfcSend(length);
                    break;
                case QUERY_FAILED:
                    String errMsg = msg.obj.toString();
                    Toast.makeText(NfcQueryActivity.this, errMsg, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    private Handler mRecordHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case QUERY_SUCCESS:
                    // After parsing, the result is a comma-separated string with one entry per
                    // record, so "a,b,c" gives three records.
                    String result = msg.obj.toString();
                    result = JsonUtil.parserString(result);
                    LNTReData.LntLog("NFC", "result = "+result);
                    String[] records = result.split(",");
                    LNTReData.LntLog("NFC", "records length = "+records.length);

                    // Each record string is split by fxjl into cost, type and date at positions 0,
                    // 1 and 2. The sh_* arrays must have at least as many slots as there are
                    // records. Slots an earlier query (of any link) filled are emptied first.
                    Arrays.fill(LNTReData.sh_cost, "");
                    for(int i = 0; i < records.length; i ++){
                        LNTReData.LntLog("NFC", "========"+i+"========");
                        // fxjl is called once for each field of the same record.
                        LNTReData.sh_cost[i] = LNTReData.fxjl(records[i])[0];
                        LNTReData.sh_type[i] = LNTReData.fxjl(records[i])[1];
                        LNTReData.sh_date[i] = LNTReData.fxjl(records[i])[2];
                        LNTReData.sh_log[i] = records[i];
                    }
                    // getListItems reads the arrays just filled; slots left as "" fail to parse
                    // there and are skipped.
                    list_record = getListItems();
                    LNTReData.LntLog("NFC", "list_record = "+list_record.toString());
                    if(recordCallback != null){
                        recordCallback.onSuccess("SUCCESS", list_record);
                    }
                    if(mDialogView.isShowing()){
                        mDialogView.dismiss();
                    }
                    // Finishes on success whether or not a callback was set.
                    finish();
                    break;
                case QUERY_FAILED:
                    String errMsg = msg.obj.toString();
                    // The failure path also finishes, so a failed record read needs a new launch
                    // to retry.
                    if(recordCallback != null)
                        recordCallback.onFail(errMsg);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Only tech-discovered intents start a query; other actions that the foreground
            // dispatch delivers are ignored.
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
                if(queryType.equals("balance")){
                    LntNfc lntNfc = new LntNfc(activity,mBalanceHandler, intent);
                    // Stored statically so that mBalanceHandler and nfcSend can still reach the
                    // tag connection after this method returns.
                    LNTReData.nfc =lntNfc;
                    lntNfc = null;
                    NfcLogicalNo nfc = new NfcLogicalNo(activity, mBalanceHandler);
                    try {
                        // Errors from the logical-number read are swallowed, with no toast and no
                        // callback.
                        nfc.onNewIntent(intent);
                    }
                    catch (Exception e) {
                    }
                } else if(queryType.equals("record")){
                    NfcRecord nfcRecord = new NfcRecord(this, mRecordHandler);
                    nfcRecord.onNewIntent(intent);
                }
            }
        }catch (Exception e) {
            // Reached by exceptions from LntNfc or NfcRecord, or when queryType is null; the
            // activity stays open so the card can be tapped again.
            showToast("读取失败，请重试");
        }
    }

    /**
     * Sends the first count commands of zl_str in order, so count must not exceed the length set in
     * initSendData (5 or 6). Step 1's reply gives the 16-character card id, and step 4's reply,
     * without its last four characters, gives t_status. With flag set, step 5 adds the threshold
     * string. The callback fires and the activity finishes only at the last step, and the method
     * always returns true.
     */
    private boolean nfcSend(int count) {
        String t_status = "-";
        String t_card_id = "-";
        boolean error = false;
        String strLog = "-";
        // Failed steps keep their replies in tc_log, which is sized for this run.
        LNTReData.tc_log = new String[count];
        for (int i = 0; i <count; i++) {//字节数

            strLog = LNTReData.formatBytes(zl_str[i]);
            LNTReData.LntLog("NFC", "send "+i+" = "+strLog);
            // Each command waits for the card's reply before the next one is sent, and this runs
            // inside mBalanceHandler.
            byte[] data = LNTReData.nfc.LntNfctransceive(zl_str[i]);
            strLog = LNTReData.formatBytes(data);

            LNTReData.LntLog("NFC", "result "+i+" = "+strLog);

            // A reply formatted as "00a4", or a step 1 reply too short to hold the card id, is
            // treated as a failed step. It is stored in tc_log at the same index, and only one
            // toast is shown per run no matter how many steps fail.
            if (!strLog.equals("00a4") && (i != 1 || strLog.length() >= 16)) {
                if (flag){
                    if (i == 1) {
                        // Keeps the first 16 characters of the reply; the length check above
                        // guarantees they exist.
                        t_card_id = strLog.substring(0, 16);
                    }
                    if (i == 4) {
                        // Drops the last four characters before converting, so a reply
                        // "000003E89000" passes "000003E8" to sh_log_cost.
                        t_status = LNTReData.sh_log_cost(strLog.substring(0, strLog.length() - 4));
                    }
                    if (i == 5){
                        // status is null when the reply does not end in "9000", and it is passed
                        // to the callback unchanged.
                        String status = parsethresholdValue(strLog);

                        if(mDialogView.isShowing()){
                            mDialogView.dismiss();
                        }
                        // With flag set, the callback depends on step 5 succeeding; if that step
                        // fails, no callback fires and the activity stays open.
                        if(balanceCallback != null){
                            balanceCallback.onSuccess("",t_status, t_card_id, status);
                            // Clearing the tag object lets nfcIsOpen show the place-card dialog
                            // again on the next resume.
                            LNTReData.nfc = null;
                            finish();
                        }
                    }
                }else {
                    if (i == 1) {
                        t_card_id = strLog.substring(0, 16);
                    }
                    if (i == 4) {
                        t_status = LNTReData.sh_log_cost(strLog.substring(0, strLog.length() - 4));
                        if(mDialogView.isShowing()){
                            mDialogView.dismiss();
                        }
                        if (balanceCallback != null) {
                            // Without flag there is no threshold read, so null is passed as the
                            // fourth argument.
                            balanceCallback.onSuccess("", t_status, t_card_id, null);
                            LNTReData.nfc = null;
                            finish();
                        }
                    }
                }

            } else {
                LNTReData.tc_log[i] = strLog;
                if(error != true){
                    Toast.makeText(NfcQueryActivity.this, "查询过程中请不要移开卡片", Toast.LENGTH_LONG).show();
                    error = true;
                }
            }

        }

        return true;
    }

    /**
     * Expects at least 16 characters ending in "9000". Characters 6–9 are kept as text, while
     * 10–11, 12–13 and 14–15 are read as hex bytes and turned into decimal, and all four are
     * joined with "&". For example, "0000000064030A019000" gives "0064&3&10&1". Any other ending
     * returns null.
     */
    private String parsethresholdValue(String data){
        if(data.substring(data.length()-4, data.length()).equals("9000")){
            String thresholdValue = data.substring(6,10);
            String usedCardFV = data.substring(10,12);
            String remainCardFV = data.substring(12,14);
            String singleCardFV = data.substring(14,16);
            Log.i("TEST", data);
            Log.i("TEST", thresholdValue);
            Log.i("TEST", usedCardFV);
            Log.i("TEST", remainCardFV);
            Log.i("TEST", singleCardFV);
            // Radix 16, so "0A" becomes "10" and "FF" becomes "255".
            usedCardFV = Integer.parseInt(usedCardFV,16) + "";
            remainCardFV = Integer.parseInt(remainCardFV,16) + "";
            singleCardFV = Integer.parseInt(singleCardFV,16) + "";
            return thresholdValue+"&"+usedCardFV+"&"+remainCardFV+"&"+singleCardFV;
        }
        else
            return null;

    }

    /**
     * 判断NFC开启状态
     */
    private void nfcIsOpen(){
        // Unsupported hardware shows a toast and finishes; NFC turned off shows the open-NFC
        // dialog; NFC turned on fetches the adapter and a pending intent built for this activity's
        // class.
        if(mNfcUtil.isSupportNFCFunction()){
            if(!mNfcUtil.isNFCFFunctionOpen()){
                if(!mDialogOpenNfc.isShowing())
                    mDialogOpenNfc.show();
            }else{
                if(mDialogOpenNfc.isShowing())
                    mDialogOpenNfc.dismiss();
                mNfcAdapter = mNfcUtil.getNfcAdapter();
                mPendingIntent = mNfcUtil.getmPendingIntent(getClass());

                // The place-card prompt shows only when no tag object is held, that is, before a
                // balance read or after one was cleared.
                if(LNTReData.nfc == null)
                    mDialogView.show();
            }
        }else{
            showToast("当前设备不支持NFC功能");
            finish();
        }
    }

    private void parserBalance(String strBalance){
        String strTemp = null;
        String balance=null;
        String cardNum=null;

        LNTReData.LntLog("NFC", strBalance);
        strTemp = JsonUtil.parserStringWithErrMsg(strBalance);
        String[] cardInfo = strTemp.split(":");

        balance = JsonUtil.parserStringWithErrMsg(strBalance);
        balance = cardInfo[0];
        cardNum = cardInfo[1];

        if(Verification.verificationData(balance)){
            balance = "余额查询失败";
        }
        if(Verification.verificationData(cardNum)){
            cardNum = "卡号查询失败";
        }

        if(mDialogView.isShowing())
            mDialogView.dismiss();
        if(balanceCallback != null){
            balanceCallback.onSuccess("",balance, cardNum, null);
            finish();
        }
    }

    private void parserRecord(String strRecords, int flag){
        String strTemp = null;

        strTemp = JsonUtil.parserString(strRecords);
        LNTReData.LntLog("NFC", "==="+strTemp);

        if(!Verification.verificationData(strTemp)){
            strTemp = strTemp.substring(0, strTemp.length()-1);
            LNTReData.LntLog("NFC", strTemp);

            if(mDialogView.isShowing()){
                mDialogView.dismiss();
                finish();
            }
        }else {
            showToast("查询交易记录失败");
            finish();
        }
    }

    /**
     * Builds one map per slot of the sh_* arrays, with the date, the cost suffixed with " 元" and
     * the type, and returns an empty list when sh_cost is null.
     */
    private List<Map<String, Object>> getListItems() {
        List<Map<String, Object>> list_news = new ArrayList<Map<String, Object>>();
        if(LNTReData.sh_cost != null){
            for(int index = 0; index < LNTReData.sh_cost.length; index++){
                try{
                    // parseDouble throws on "" or null, and the catch below skips that slot; costs
                    // that parse to zero, such as "0.00", are skipped as well.
                    if(Double.parseDouble(LNTReData.sh_cost[index]) != 0){
                        if(LNTReData.sh_cost[index] != null && !LNTReData.sh_cost[index].equals("")){
                            Map<String, Object> item = new HashMap<String, Object>();
                            item.put("sh_date", LNTReData.sh_date[index]);
                            item.put("sh_cost", ""+LNTReData.sh_cost[index]+" 元");
                            item.put("sh_type", LNTReData.sh_type[index]);
                            LNTReData.LntLog("NFC", "------------"+index+"-----------");

                            list_news.add(item);
                        }
                    }
                }catch(Exception e){
                }
                // The sort runs after every index, and the final order is the reverse string order
                // of sh_date.
                if(!list_news.isEmpty()){
                    Collections.sort(list_news, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                            // Comparing rhs with lhs reverses the natural order, so "b" comes
                            // before "a".
                            return ((String)rhs.get("sh_date")).compareTo((String)lhs.get("sh_date"));
                        }
                    });
                }
            }
            return list_news;
        }else{

            return list_news;
        }
    }

    private void showToast(String toastText){
        Toast.makeText(NfcQueryActivity.this, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * zl_str is sized by flag, and nfcSend reads exactly that many entries in order.
     */
    private void initSendData(){
        if(flag == true){
            //初始化 zl_str长度
            zl_str = new byte[6][];
        }else{
            zl_str = new byte[5][];
        }

        //读卡指令
        zl_str[0] = new byte[]{0x00,(byte)0xA4,0x00,0x00,0x02,(byte)0xDD,(byte)0xF1};
        zl_str[1] = new byte[]{0x00,(byte)0xB0,(byte)0x95,0x08,0x08};
        zl_str[2] = new byte[]{0x00,(byte)0xA4,0x00,0x00,0x02,(byte)0xDD,(byte)0xF1};
        zl_str[3] = new byte[]{0x00,(byte)0xA4,0x00,0x00,0x02,(byte)0xAD,(byte)0xF3};
        zl_str[4] = new byte[]{(byte)0x80,0x5C,0x00,0x02,0x04};
        // Index 5 exists only when flag is true, and only then does nfcSend ask for six steps.
        if(flag == true)
            zl_str[5] = new byte[]{0x00,(byte)0xB2,0x18,0x40,0x00};
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clears LNTReData.nfc so that the next launch starts without a stale tag object and shows
        // the prompt again; the event still reaches super afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME){
            LNTReData.LntLog("NFC", "==========back==========");
            LNTReData.nfc = null;
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
