/*
 * Formats epoch milliseconds in the default time zone with a Chinese locale, either as readable
 * text or as a compact string of digits.
 */
package com.quarero.carnet.lottery.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * 日志显示的时间，例如 2018-05-20 13:14:00
     */
    public static String convertTime(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    /**
     * 接口上传的时间，例如 20180520131400
     */
    public static String convertTimeByFormat(long time) {
        return format("yyyyMMddHHmmss", time);
    }

    private static String format(String pattern, long time) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}
