/*
 * Click handler that starts device search by calling the activity's findDevice with an empty
 * address.
 */
package com.evvonix.rechargelibrary;

import android.view.View;

class FindDeviceClickListener implements View.OnClickListener {
	final ConnectionActivity	activity;

	FindDeviceClickListener(ConnectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.findDevice("");
	}
}
