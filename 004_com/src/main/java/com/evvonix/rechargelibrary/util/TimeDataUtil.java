/*
 * Builds date strings from the device clock and from year and month strings: dashed forms of
 * today's date, the number of days in a month, and month start and end stamps that join year,
 * month and day with no separators.
 */
package com.evvonix.rechargelibrary.util;

import java.util.Calendar;

public class TimeDataUtil {

    /**
     * 返回当前年月日时间
     */
    public static String getSysTime() {
        Calendar c = Calendar.getInstance();
        String year = c.get(Calendar.YEAR) + "";
        // Calendar.MONTH is zero-based, hence the +1; after padding, month 3 and day 5 come out as
        // "-03-05".
        String month = c.get(Calendar.MONTH) + 1 + "";
        String day = c.get(Calendar.DATE) + "";
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 1) {
            day = "0" + day;
        }
        return year + "-" + month + "-" + day;
    }
    /**
     * 返回当前年月日时间
     */
    public static String getSysTimeData() {
        Calendar c = Calendar.getInstance();
        String year = c.get(Calendar.YEAR) + "";
        String month = c.get(Calendar.MONTH) + 1 + "";
        String day = c.get(Calendar.DATE) + "";
        // No zero padding here, unlike getSysTime: month 3 and day 5 give "-3-5".
        return year + "-" + month + "-" + day;
    }

    /**
     * 根据年 月 获取对应的月份 天数
     */
    public static int getDaysByYearMonth(String year,String month) {
        Calendar calendar=Calendar.getInstance();
        int y = Integer.parseInt(year);
        int m = Integer.parseInt(month);
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m-1 );
        calendar.set(Calendar.DATE, 1);
        // Rolling day 1 back by one wraps within the same month to its last day without changing
        // the month, so February of a leap year yields 29. month is taken as 1 to 12.
        calendar.roll(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }
    public static String setStartTime(String year,String month){
        String time ="";
        if(month.length() == 1){
            // A one-digit month is padded, so month "3" yields the year followed by "0301".
            time = year+"0"+month+"01";
        }else {
            time = year+month+"01";
        }
        return time;
    }
    public static String setEndTime(String year,String month){
        String time ="";
        // The last day is always 28 to 31, two digits, so only the month needs padding; month "2"
        // of a non-leap year gives the year followed by "0228".
        int lastDay = TimeDataUtil.getDaysByYearMonth(year,month);
        LNTReData.LntLog("WATCH","lastDay = "+lastDay);
        if(month.length() == 1){
            time = year+"0"+month+lastDay;
        }else {
            time = year+month+lastDay;
        }
        return time;
    }
}
