/*
 * Date helpers shared by the calendar code.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 取日期当天的零点（时分秒毫秒清零）
     */
    public static Date getShortDate(Date date) {
        // Uses the JVM default time zone and locale. For example, 14:35:10 on a day becomes
        // 00:00:00.000 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
