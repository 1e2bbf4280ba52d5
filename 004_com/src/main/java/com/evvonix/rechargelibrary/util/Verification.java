/*
 * Input checks: a null-or-empty test, regex validation of user name, password and phone number
 * with patterns read from string resources by name, and a test for an active connected network.
 */
package com.evvonix.rechargelibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Verification {
    public static boolean verificationData(String data) {
        // Returns true when the data is missing, meaning null or empty, and false for any text,
        // whitespace included.
        if (data == null || "".equals(data)) {
            return true;
        }
        return false;
    }

    public static boolean equals(String data1, String data2) {
        // A null data1 throws NullPointerException, while a null data2 just gives false.
        return data1.equals(data2);
    }

    /**
     * 验证用户名
     */
    public static boolean checkUserName(Context context, String userName) {
        // The pattern lives in the lntsdk_check_user_name string resource, so editing that
        // resource changes which names pass; the password and phone checks below work the same
        // way.
        String regx = context.getResources().getString(CPResourceUtil.getStringId(context, "lntsdk_check_user_name"));
        return check(userName, regx);
    }

    /**
     * 验证密码
     */
    public static boolean checkPassword(Context context, String password) {
        String regx = context.getResources().getString(CPResourceUtil.getStringId(context, "lntsdk_check_password"));
        return check(password, regx);
    }


    /**
     * 验证手机号码
     */
    public static boolean isMobile(Context context, String phone) {
        String regx = context.getResources().getString(CPResourceUtil.getStringId(context, "lntsdk_check_phone_number"));
        return check(phone, regx);
    }


    private static boolean check(String str, String regx) {
        LNTReData.LntLog("Verification", "regx = " + regx);
        // Compiled anew on each call. matches() requires the whole string to fit the pattern, not
        // just part of it, and a null str throws NullPointerException.
        Pattern p = Pattern.compile(regx);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 检查网络连接是否有效
     *
     * @return 连接可用 返回true
     */
    public static boolean checkNetworkState(Context context) {
        boolean flag = false;
        //得到连接管理器对象
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                flag = false;
            } else {
                NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
                // Counts as connected only with a non-null active network for which both
                // isConnected() and getState() agree; a missing ConnectivityManager also gives
                // false.
                if (networkinfo == null || !networkinfo.isConnected()) {
                    flag = false;
                } else {
                    if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
            }
            return flag;
        } catch (Exception e) {
            // Any exception from the lookup, such as a missing network-state permission, gives
            // false instead of propagating.
            flag = false;
        }
        return flag;
    }
}
