/*
 * Copies the dated entries of a calendar setting into a calendar, or removes them from it. Days
 * are matched on the date truncated to midnight. For removal, the matching calendar days are
 * deleted. Otherwise their date type is overwritten, and setting days with no match are appended
 * as new calendar days. The calendar is then saved.
 */
package kd.bd.mpdm.common.calendar.impl;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日历服务
 */
public class CalendarServiceImpl {

    /**
     * Single shared instance. The class holds no mutable state, so callers can share it.
     */
    private static final CalendarServiceImpl INSTANCE = new CalendarServiceImpl();

    private static final String DAYENTRY = "dayentry";

    public static CalendarServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 把日历设置的日期（日期、日期类型）同步到日历；删除、反审核时从日历移除这些日期。
     *
     * @param calendarId 日历
     * @param calendarSetId 日历设置
     * @param opKey 操作标识
     */
    public void syncCalendar(Long calendarId, Long calendarSetId, String opKey) {
        if (calendarId == null || calendarSetId == null) {
            return;
        }
        DynamicObject calendar = BusinessDataServiceHelper.loadSingle(calendarId, "mpdm_calendar");
        DynamicObject calendarSet = BusinessDataServiceHelper.loadSingle(calendarSetId, "mpdm_calendarset");
        // A missing calendar or setting makes the call a no-op, so nothing is saved.
        if (calendar == null || calendarSet == null) {
            return;
        }
        // Keyed by midnight time in milliseconds. A LinkedHashMap keeps setting order for the days
        // appended later, and a later entry with the same day overwrites an earlier one.
        Map<Long, String> setDays = new LinkedHashMap<>(16);
        for (DynamicObject day : calendarSet.getDynamicObjectCollection(DAYENTRY)) {
            if (day.getDate("date") != null) {
                setDays.put(dayKey(day.getDate("date")), day.getString("datetype"));
            }
        }
        // Only "delete" and "unaudit" remove days. Every other operation key merges the setting
        // into the calendar.
        boolean remove = "delete".equals(opKey) || "unaudit".equals(opKey);
        DynamicObjectCollection days = calendar.getDynamicObjectCollection(DAYENTRY);
        for (Iterator<DynamicObject> it = days.iterator(); it.hasNext();) {
            DynamicObject day = it.next();
            // A calendar day without a date gets a null key. Setting days with null dates were
            // skipped, so such a day never matches and is left alone.
            Long key = day.getDate("date") == null ? null : dayKey(day.getDate("date"));
            if (!setDays.containsKey(key)) {
                continue;
            }
            if (remove) {
                // The iterator's remove is used because removing from the collection during the
                // loop would break the iteration.
                it.remove();
            } else {
                // Removing the matched day from setDays both returns its type and keeps it from
                // being appended again below.
                day.set("datetype", setDays.remove(key));
            }
        }
        if (!remove) {
            // Only setting days that found no calendar day are left here, so each date ends up in
            // the calendar once.
            for (Map.Entry<Long, String> setDay : setDays.entrySet()) {
                DynamicObject day = days.addNew();
                day.set("date", new Date(setDay.getKey()));
                day.set("datetype", setDay.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{calendar});
    }

    private static Long dayKey(Date date) {
        return DateUtils.getShortDate(date).getTime();
    }
}
