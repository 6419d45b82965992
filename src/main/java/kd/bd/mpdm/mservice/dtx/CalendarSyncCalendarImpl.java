/*
 * Runs calendar synchronization as a distributed transaction step, passing the calendar id,
 * calendar set id and operation key from the step parameters to the calendar service.
 */
package kd.bd.mpdm.mservice.dtx;

import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
*异步同步日历
*/
public class CalendarSyncCalendarImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        // With a null parameter the sync is skipped and the step returns null.
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            Long calendarId = (Long) commonParam.get("calendarId");
            Long calendarSetId = (Long) commonParam.get("calendarSetId");
            String opKey = (String) commonParam.get("opKey");

            CalendarServiceImpl.getInstance().syncCalendar(calendarId, calendarSetId, opKey);

        }
        return null;
    }
}
