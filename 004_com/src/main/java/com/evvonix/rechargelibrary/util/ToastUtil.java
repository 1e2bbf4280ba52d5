/*
 * Shows toasts from a string resource looked up by name through CPResourceUtil, long or short, or
 * from literal text, always long.
 */
package com.evvonix.rechargelibrary.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void showToastLong(Context context, String textId) {
        // textId is a resource name, not an id; it is resolved to an id on every call before the
        // text is loaded.
        String s=context.getResources().getString(CPResourceUtil.getStringId(context, textId));
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    public static void showToastShort(Context context, String textId) {
        String s=context.getResources().getString(CPResourceUtil.getStringId(context, textId));
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }
    public static void showToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

}
