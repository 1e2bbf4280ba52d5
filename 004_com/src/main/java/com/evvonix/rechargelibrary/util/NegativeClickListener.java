/*
 * Handles the "no" answer to the lit-band question by running ConnectionUtil.findDevice again with
 * the stored context and activity, which starts a fresh ShowLight round.
 */
package com.evvonix.rechargelibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final Activity activity;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
	ConnectionUtil.findDevice(this.context, this.activity, "");
    }

    NegativeClickListener(final Context context, final Activity activity) {
	this.context = context;
	this.activity = activity;
    }
}
