/*
 * Builds and shows a dialog asking whether the wristband is lit; touching outside it does not
 * close it. "Yes" goes to PositiveClickListener, which records the device address, and "no" goes
 * to NegativeClickListener, which runs findDevice again. ConnectionUtil.findDevice posts it with
 * runOnUiThread.
 */
package com.evvonix.rechargelibrary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

class ShowTipRunnable implements Runnable {
    private final Context context;
    private final Activity activity;

    ShowTipRunnable(final Context context, final Activity activity) {
	this.context = context;
	this.activity = activity;
    }

    @Override
    public void run() {
	final AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
	dialog.setTitle("提示");
	dialog.setMessage("您的手环是否已经点亮?");
	dialog.setPositiveButton("是", new PositiveClickListener());
	dialog.setNegativeButton("否", new NegativeClickListener(this.context, this.activity));
	final Dialog dia = dialog.create();
	dia.setCanceledOnTouchOutside(false);
	dia.show();
    }
}
