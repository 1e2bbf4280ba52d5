/*
 * Record query outcome: a balance string plus a list of field maps on success, or a reason string
 * on failure.
 */
package com.evvonix.rechargelibrary.impl;

import java.util.List;
import java.util.Map;

public interface RecordCallbackInterface {
	public void onSuccess(String balance, List<Map<String, Object>> list);

	public void onFail(String reason);
}
