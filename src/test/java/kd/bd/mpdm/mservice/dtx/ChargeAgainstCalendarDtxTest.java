package kd.bd.mpdm.mservice.dtx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.workflow.EventServiceHelper;

class ChargeAgainstCalendarDtxTest extends TestBase {

    private static long bill(String entity, String status, long row, long processEntryId) {
        long id = id();
        sql("insert into t_" + entity + " (fid, fbillstatus) values (?, ?)", id, status);
        sql("insert into t_" + entity + "_sumentry (fentryid, fid, fseq, fqty, fprocessentryid) values (?, ?, 1, 5, ?)", row, id, processEntryId);
        return id;
    }

    private static CommonParam param(Object... kv) {
        CommonParam p = new CommonParam();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    void chargesOffReportRowAndPublishesDownstreamBills() throws Exception {
        List<String> events = new ArrayList<>();
        EventServiceHelper.subscribe("mpdm_processreportchargeAgainst", new IEventServicePlugin() {
            @Override
            public Object handleEvent(KDBizEvent evt) {
                return events.add(evt.getSource());
            }
        });
        long row = id();
        long src = bill("sfc_processreportbill", "C", row, 0L);
        long audited = bill("sfc_processreportbill", "C", id(), row);
        bill("sfc_processreportbill", "B", id(), row);
        String pr = "sfc_processreportbill";
        CommonParam p = param("id", src, "entityName", pr, "reason", "r1", "entrySeq", "1", "caDate", new Date());
        new ChargeAgainstDtxImpl().execute(p, null);
        assertEquals(true, one("select fischargeoffed as x from t_" + pr + "_sumentry where fentryid = ?", row));
        assertEquals(-5, ((Number) one("select e.fqty as x from t_" + pr + "_sumentry e join t_" + pr + " h on h.fid = e.fid"
                + " where e.fprocessentryid = ? and h.fischargeoff and h.fbillstatus = 'C' and h.freason = 'r1'", row)).intValue());
        assertEquals("[" + audited + "]", JSON.parseObject(events.get(0)).getJSONArray("billid").toString());

        KDBizException again = assertThrows(KDBizException.class, () -> new ChargeAgainstDtxImpl().execute(p, null));
        assertEquals(KDTXUtils.NO_RETRY_CODE, again.getErrorCode().getCode());
        long otherRow = id();
        p.put("entityName", "prop_mftorderreport");
        p.put("id", bill("prop_mftorderreport", "C", otherRow, 0L));
        new ChargeAgainstDtxImpl().execute(p, null);
        assertEquals(true, one("select fischargeoffed as x from t_prop_mftorderreport_sumentry where fentryid = ?", otherRow));
        new ChargeAgainstDtxImpl().execute(param("id", src), null);
        assertEquals(1, events.size());
    }

    @Test
    void syncsCalendarSetDays() throws Exception {
        long cal = id(), set = id();
        sql("insert into t_mpdm_calendar (fid) values (?)", cal);
        sql("insert into t_mpdm_calendar_dayentry (fentryid, fid, fseq, fdate, fdatetype) values (?, ?, 1, DATE '2024-01-01', '1')", id(), cal);
        sql("insert into t_mpdm_calendarset (fid) values (?)", set);
        sql("insert into t_mpdm_calendarset_dayentry (fentryid, fid, fseq, fdate, fdatetype) values (?, ?, 1, DATE '2024-01-01', '2'),"
                + " (?, ?, 2, DATE '2024-01-02', '2')", id(), set, id(), set);
        String count = "select count(*) as x from t_mpdm_calendar_dayentry where fid = ? and fdatetype >= ?";
        new CalendarSyncCalendarImpl().execute(param("calendarId", cal, "calendarSetId", set, "opKey", "audit"), null);
        assertEquals(2L, one(count, cal, "2"));
        new CalendarSyncCalendarImpl().execute(param("calendarId", cal, "calendarSetId", set, "opKey", "unaudit"), null);
        assertEquals(0L, one(count, cal, "0"));
        assertNull(new CalendarSyncCalendarImpl().execute(null, null));
    }
}
