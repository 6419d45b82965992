/*
 * Tests distributed-transaction steps. ChargeAgainstDtxImpl must write a charge-off bill with
 * negated quantities and publish one event that lists the audited downstream bills. It must refuse
 * a second charge-off, and raise transaction errors for retry or with the no-retry code.
 * CalendarSyncCalendarImpl must copy a calendar set's days into a calendar on audit and undo that
 * on unaudit.
 */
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
import kd.bos.kdtx.common.DtxRetryContext;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.servicehelper.workflow.EventServiceHelper;

class ChargeAgainstCalendarDtxTest extends TestBase {
    private static final String PR = "sfc_processreportbill";

    /**
     * Writes a header with the given status and one summary row (seq 1, qty 5) that points at
     * processEntryId. Returns the header id.
     */
    private static long bill(String entity, String status, long row, long processEntryId) {
        long id = id();
        sql("insert into t_" + entity + " (fid, fbillstatus) values (?, ?)", id, status);
        sql("insert into t_" + entity + "_sumentry (fentryid, fid, fseq, fqty, fprocessentryid) values (?, ?, 1, 5, ?)", row, id, processEntryId);
        return id;
    }

    /**
     * Fills the parameter from alternating key and value arguments.
     */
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
        // The subscriber keeps each event's source, so the test can parse the published payload.
        EventServiceHelper.subscribe("mpdm_processreportchargeAgainst", new IEventServicePlugin() {
            @Override
            public Object handleEvent(KDBizEvent evt) {
                return events.add(evt.getSource());
            }
        });
        // src holds the charged row. audited (status C) and the status-B bill written next both
        // point at that row, but only audited is expected in billid.
        long row = id(), src = bill(PR, "C", row, 0L), audited = bill(PR, "C", id(), row);
        bill(PR, "B", id(), row);
        CommonParam p = param("id", src, "entityName", PR, "reason", "r1", "entrySeq", "1", "caDate", new Date());
        new ChargeAgainstDtxImpl().execute(p, null);
        // Expects a charge-off bill marked fischargeoff with reason r1, whose row for the same
        // process entry has qty -5, the negation of 5.
        assertEquals(-5, ((Number) one("select e.fqty as x from t_" + PR + "_sumentry e join t_" + PR + " h on h.fid = e.fid"
                + " where e.fprocessentryid = ? and h.fischargeoff and h.freason = 'r1'", row)).intValue());
        assertEquals("[" + audited + "]", JSON.parseObject(events.get(0)).getJSONArray("billid").toString());

        // Charging off the same source again must fail with the no-retry code.
        assertEquals(KDTXUtils.NO_RETRY_CODE, assertThrows(KDBizException.class, () -> new ChargeAgainstDtxImpl().execute(p, null))
                .getErrorCode().getCode());
        // Another entity, and a call without entityName, must run without error. Since events
        // stays at 1, neither one publishes.
        new ChargeAgainstDtxImpl().execute(param("id", bill("prop_mftorderreport", "C", id(), 0L), "entityName", "prop_mftorderreport",
                "entrySeq", "1"), null);
        new ChargeAgainstDtxImpl().execute(param("id", src), null);
        assertEquals(1, events.size());
    }

    @Test
    void transactionErrorIsRaisedForRetryThenWithTheNoRetryFlag() throws Exception {
        // The reason is copied into the event payload, so a "txlost" reason makes this subscriber
        // throw a transaction exception.
        EventServiceHelper.subscribe("mpdm_processreportchargeAgainst", new IEventServicePlugin() {
            @Override
            public Object handleEvent(KDBizEvent evt) {
                if (evt.getSource().contains("txlost")) {
                    throw new KdtxException("txlost");
                }
                return null;
            }
        });
        // With a retry left, the KdtxException passes through so the transaction can retry. With
        // none left, it becomes a KDBizException with the no-retry code.
        DtxRetryContext.setRetriesLeft(1);
        CommonParam retried = param("id", bill(PR, "C", id(), 0L), "entityName", PR, "reason", "txlost", "entrySeq", "1");
        assertThrows(KdtxException.class, () -> new ChargeAgainstDtxImpl().execute(retried, null));
        DtxRetryContext.setRetriesLeft(0);
        CommonParam last = param("id", bill(PR, "C", id(), 0L), "entityName", PR, "reason", "txlost", "entrySeq", "1");
        assertEquals(KDTXUtils.NO_RETRY_CODE, assertThrows(KDBizException.class, () -> new ChargeAgainstDtxImpl().execute(last, null))
                .getErrorCode().getCode());
    }

    @Test
    void syncsCalendarSetDays() throws Exception {
        // The calendar has 2024-01-01 as type '1'. The set has 2024-01-01 and 2024-01-02 as type
        // '2'.
        long cal = id(), set = id();
        sql("insert into t_mpdm_calendar (fid) values (?)", cal);
        sql("insert into t_mpdm_calendar_dayentry (fentryid, fid, fdate, fdatetype) values (?, ?, '2024-01-01', '1')", id(), cal);
        sql("insert into t_mpdm_calendarset (fid) values (?)", set);
        sql("insert into t_mpdm_calendarset_dayentry (fentryid, fid, fdate, fdatetype) values (?, ?, '2024-01-01', '2'),"
                + " (?, ?, '2024-01-02', '2')", id(), set, id(), set);
        // Counts the calendar's days whose type is at least the given string.
        String count = "select count(*) as x from t_mpdm_calendar_dayentry where fid = ? and fdatetype >= ?";
        CommonParam p = param("calendarId", cal, "calendarSetId", set, "opKey", "audit");
        // After audit, two days of type '2' or above are expected. So the existing day is updated
        // and the missing day is added.
        new CalendarSyncCalendarImpl().execute(p, null);
        assertEquals(2L, one(count, cal, "2"));
        p.put("opKey", "unaudit");
        new CalendarSyncCalendarImpl().execute(p, null);
        // After unaudit, no day rows of the calendar are expected at all, including the one it had
        // before.
        assertEquals(0L, one(count, cal, "0"));
        // A null parameter makes execute return null.
        assertNull(new CalendarSyncCalendarImpl().execute(null, null));
    }
}
