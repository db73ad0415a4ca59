/*
 * Static helpers that convert between Unix timestamps, Date objects and formatted strings, and
 * work out calendar facts such as leap years, month and year lengths, week numbers and
 * day/hour/minute/second breakdowns. In the timestamp overloads an int counts seconds and is
 * widened and multiplied by 1000 before reaching the Date-based method, while a long counts
 * milliseconds. Parsing and formatting use SimpleDateFormat and Calendar in the default time zone.
 * Parse failures are swallowed, and each method returns its own fallback value.
 */
package com.norledex.won.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 时间日期操作辅助类
 */

public class TimeDate {
    //时间戳
    public static int time(String date){
        // Parses as in longtime(String) and converts milliseconds to seconds, so unparsable text
        // gives 0.
        return (int) (longtime(date)/1000);
    }
    public static int time(){
        return (int) (longtime()/1000);
    }
    public static int time(Date date){
        return (int) (date.getTime()/1000);
    }
    //时间戳 long
    public static long longtime(){
        return System.currentTimeMillis();
    }
    /**
     * A ':' past the first character selects the date-time pattern; otherwise the date-only
     * pattern is used and parses to local midnight. Unparsable or null text returns 0.
     */
    public static long longtime(String date){
        long time = 0;
        try {
            SimpleDateFormat dateFormat;
            if(date.lastIndexOf(":")>0){
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            Date date1 = dateFormat.parse(date);
            time =  date1.getTime();
        } catch (Exception e) {
        }
        return time;
    }
    public static long longtime(Date date){
        return date.getTime();
    }
    public static long nanotime(){
        return System.nanoTime();
    }
    public static Date getdate(){
        return new Date();
    }
    /**
     * Only the date-time pattern is accepted. On failure the current time is returned rather than
     * null, so a bad string looks like now.
     */
    public static Date getdate(String date){
        Date d = new Date();
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d =  dateFormat.parse(date);
        } catch (Exception e) {

        }
        return d;
    }
    public static Date getdate(int time){
        // Widening before multiplying matters: int seconds times 1000 would overflow an int for
        // any time past about 24.8 days after the epoch.
        return getdate((long) time*1000);
    }
    public static Date getdate(long time){
        return new Date(time);
    }
    //时间字符串
    public static String date(){
        return date(new Date(),"yyyy-MM-dd HH:mm:ss");
    }
    public static String date(String f){
        return date(new Date(),f);
    }
    public static String date(int time){
        return date(time,"yyyy-MM-dd HH:mm:ss");
    }
    public static String date(int time,String f){
        return date((long)time*1000, f);
    }
    public static String date(long time){
        return date(time,"yyyy-MM-dd HH:mm:ss");
    }
    /**
     * Formatting failures come back as the exception's text instead of being thrown.
     */
    public static String date(long time,String f){
        String date = "";
        try {
            date = date(new Date(time),f);
        } catch (Exception e) {
            date = e.toString();
        }
        return date;
    }
    /**
     * A null pattern means date-time. The exact token "Y-m-d H:i:s" is rewritten to yyyy-MM-dd
     * HH:mm:ss, and any other pattern goes to SimpleDateFormat unchanged; an invalid one returns
     * the exception text.
     */
    public static String date(Date data,String f){
        String date = "";

        if(f==null){
            f = "yyyy-MM-dd HH:mm:ss";
        }else f = f.replace("Y-m-d H:i:s","yyyy-MM-dd HH:mm:ss");
        try {
            date = new SimpleDateFormat(f).format(data);
        } catch (Exception e) {
            date = e.toString();
        }
        return date;
    }
    //时间信息
    public static HashMap<String,Integer> dateinfo(Date date){
        HashMap<String,Integer> map = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        map.put("s",calendar.get(Calendar.SECOND));
        map.put("i",calendar.get(Calendar.MINUTE));
        map.put("h",calendar.get(Calendar.HOUR_OF_DAY));
        map.put("d",calendar.get(Calendar.DAY_OF_MONTH));
        map.put("w",calendar.get(Calendar.DAY_OF_WEEK)-1);
        map.put("m",calendar.get(Calendar.MONTH)+1);
        map.put("y",calendar.get(Calendar.YEAR));
        return map;
    }
    public static HashMap<String,Integer> dateinfo(int time){
        return dateinfo((long) time*1000);
    }
    public static HashMap<String,Integer> dateinfo(long time){
        return dateinfo(new Date(time));
    }
    /**
     * Returns an empty map when the text does not match the date-time pattern.
     */
    public static HashMap<String,Integer> dateinfo(String date){
        HashMap<String,Integer> map = new HashMap<>();
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            map =  dateinfo(dateFormat.parse(date));
        } catch (Exception e) {

        }
        return map;
    }
    //判断闰年
    public static boolean isleapyear(int y){
        // Negative years are clamped to 0, which this rule counts as leap. A year divisible by 100
        // is leap only when it is also divisible by 400.
        boolean isleap = false;
        if(y<0)y = 0;
        if(y % 4 == 0 && y % 100 != 0 || y % 400 == 0){
            isleap = true;
        }
        return isleap;
    }
    //月天数
    public static int monthdays(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return monthdays(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1);
    }
    public static int monthdays(int time){
        return monthdays(new Date((long) time*1000));
    }
    public static int monthdays(long time){
        return monthdays(new Date(time));
    }

    /**
     * Up to month 7, odd months have 31 days and even months 30, with February taken from
     * isleapyear. From month 8 the parity flips, so 8 and 10 give 31 and 9 gives 30.
     */
    public static int monthdays(int year,int month){
        int days = 31;
        if(month<=7){
            if (month % 2 == 0) {
                days = 30;
            }
            if(month == 2){
                days = isleapyear(year)?29:28;
            }
        }else {
            if (month % 2 != 0) {
                days = 30;
            }
        }
        return days;
    }
    //年天数
    public static int yeardays(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return yeardays(calendar.get(Calendar.YEAR));
    }
    public static int yeardays(long time){
        return yeardays(new Date(time));
    }
    /**
     * Values over 10,000,000 are taken as second timestamps and first resolved to their year;
     * smaller values are treated as years.
     */
    public static int yeardays(int year){
        if(year>10000000)return yeardays((long) year*1000);
        return isleapyear(year)?366:365;
    }
    //一年中的第几周　weekofyear
    public static int weekofyear(Date date){
        Calendar calendar = Calendar.getInstance();
        // Monday starts the week, but the number of days the first week needs still comes from the
        // default locale.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }
    //一月中的第几周　
    public static int weekofmonth(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }
    //一年中的第几天　　
    public static int dayofyear(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
    //时间差  计算天数 保留两位小数点
    public static float intervalDays(int time){
        // Absolute seconds to days, rounded half up to two places: 129600 gives 1.5, and 100000
        // (1.1574...) gives 1.16.
        return new BigDecimal((double) Math.abs(time) /86400).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
    }
    /**
     * Splits the absolute seconds into whole days, hours, minutes and seconds, so 90061 gives d=1,
     * h=1, m=1, s=1.
     */
    public static HashMap<String,Integer> intervalDHMS(int time){
        HashMap<String,Integer> map = new HashMap<>();
        time = Math.abs(time);
        int d = time/86400;
        time -= d*24*60*60;
        int h = time/3600;
        time -= h*60*60;
        int m = time/60;
        int s = time-m*60;
        map.put("d",d);
        map.put("h",h);
        map.put("m",m);
        map.put("s",s);
        return map;
    }
    public static HashMap<String,Integer> intervalDHMS(long time){
        // Milliseconds are truncated to seconds, and the int cast limits this to spans under about
        // 24,855 days.
        return intervalDHMS((int) (time/1000));
    }
    public static float intervalDays(long time){
        // Millisecond counterpart of intervalDays(int), dividing by 86,400,000.
        return new BigDecimal((double) Math.abs(time) /86400000).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
    }

}
