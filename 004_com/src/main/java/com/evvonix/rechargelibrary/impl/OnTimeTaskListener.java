package com.evvonix.rechargelibrary.impl;

/**
 * Ticks of TimerTaskUtil: the seconds left, then the end of the count.
 */
public interface OnTimeTaskListener {
	public void onTimerListener(int time);

	public void onCancelTimerListener();
}
