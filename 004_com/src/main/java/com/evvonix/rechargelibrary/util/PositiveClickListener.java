/*
 * Handles the "yes" answer by storing the trimmed address of LNTReData.device in LNTReData.MAC, so
 * device must be set before this runs.
 */
package com.evvonix.rechargelibrary.util;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
	LNTReData.MAC = LNTReData.device.getAddress().trim();

    }

}
