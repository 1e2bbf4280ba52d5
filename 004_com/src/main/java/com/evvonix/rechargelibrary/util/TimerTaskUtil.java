/*
 * Counts down whole seconds from the value given to setTime and reports each remaining count to an
 * OnTimeTaskListener on the handler's thread. A java.util.Timer ticks on its own thread,
 * decrements mTime and posts the new count to mHandler. When the count drops below zero the timer
 * is cancelled and onCancelTimerListener fires. cancelTimer releases both the Timer and its task,
 * so an instance counts down only once.
 */
package com.evvonix.rechargelibrary.util;

import android.os.Handler;

import com.evvonix.rechargelibrary.impl.OnTimeTaskListener;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerTaskUtil {
    private int mTime;
    private Timer mTimer = new Timer();
    /**
     * Bound to the Looper of the thread that builds this object, so the listener runs there and
     * construction must happen on a thread with a Looper, such as the main thread.
     */
    private Handler mHandler = new Handler();
    private OnTimeTaskListener onTimeTaskListener;

    /**
     * 赋初始值
     */
    public void setTime(int time) {
        this.mTime = time;
    }

    public void setOnTimeTaskListener(OnTimeTaskListener onTimeTaskListener) {
        this.onTimeTaskListener = onTimeTaskListener;
    }

    /**
     * 将秒数转换为"X分Y秒"格式
     */
    public String convertLongTimeToString(int time) {
        String strTime = "";
        // Whole minutes get a literal "00" for seconds and other seconds are not padded: 120 gives
        // "2分00秒" and 65 gives "1分5秒". Zero and negative values give "00分00秒".
        if (time > 0) {
            if (time % 60 == 0) {
                strTime = time / 60 + "分"
                        + "00" + "秒";
            } else if (time % 60 != 0) {
                strTime = time / 60 + "分"
                        + time % 60 + "秒";
            }
        } else {
            strTime = "00分00秒";

        }
        return strTime;
    }

    /**
     * 开始任务
     */
    public void setUpdateTimeTask() {
        // The first tick comes after one second, then one every second. After cancelTimer this
        // does nothing; a TimerTask can be scheduled only once, so a second call before cancelling
        // makes Timer throw IllegalStateException.
        if (mTimer != null) {
            mTimer.schedule(mTimerTask, 1000, 1000);
        }

    }

    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Decremented on the timer thread and captured before posting, so each runnable sees
            // its own count. With setTime(3) the listener gets 2, 1 and 0, and the fourth tick
            // yields -1 and ends the countdown.
            final int time = --mTime;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ticks still queued after cancelTimer are dropped.
                    if (onTimeTaskListener != null && mTimer != null) {
                        if (time < 0) {
                            cancelTimer();
                            onTimeTaskListener.onCancelTimerListener();
                        } else {
                            onTimeTaskListener.onTimerListener(time);

                        }
                    }
                }
            });
        }
    };

    /**
     * Stops further ticks and nulls both fields; a second call finds them null and does nothing.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;

        }
    }
}
