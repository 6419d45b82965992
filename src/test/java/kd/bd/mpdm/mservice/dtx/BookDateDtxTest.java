/*
 * Tests how book dates reach production order entries and their stock rows.
 * OrderBookDateServiceImpl sets or clears a date for given ids and reads close dates.
 * BeginWorkBookDateServiceDtxImpl takes its entry ids from a distributed cache.
 * ReportOrderBookDateServiceImpl sets begin dates from completion report rows. Each test inserts
 * rows with SQL and reads them back with begin().
 */
package kd.bd.mpdm.mservice.dtx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.mservice.order.OrderBookDateServiceImpl;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;
import kd.bos.kdtx.common.CommonParam;

class BookDateDtxTest extends TestBase {
    private static final Date D1 = java.sql.Date.valueOf("2024-05-01");
    /**
     * Each string is a table plus key column, so begin() only has to append " = ?".
     */
    private static final String ENTRY = "t_pom_mftorder_treeentryentity WHERE fentryid", STOCK = "t_pom_mftstock WHERE fid";

    private final OrderBookDateServiceImpl service = new OrderBookDateServiceImpl();
    private final long o = id() % 2000000000L, e1 = id() % 2000000000L, e2 = id() % 2000000000L; // fit Integer in JSON
    /**
     * DateUtils.getShortDate truncates to a date, so it compares equal with the stored date
     * values.
     */
    private final Date today = DateUtils.getShortDate(new Date());

    static Object begin(String tableAndKey, long id) {
        return one("SELECT fbeginbookdate AS x FROM " + tableAndKey + " = ?", id);
    }

    /** Entries o and e2 without dates, e1 begun and closed on D1; gives o and e1. */
    private HashSet<Long> order() {
        // The order id o is also used as an entry id. e1 already has both dates D1, and e2 has
        // none but is left out of the returned set.
        sql("INSERT INTO t_pom_mftorder (fid) VALUES (?)", o);
        sql("INSERT INTO t_pom_mftorder_treeentryentity (fentryid, fid, fbeginbookdate, fclosebookdate) VALUES (?, ?, NULL, NULL),"
                + " (?, ?, ?, ?), (?, ?, NULL, NULL)", o, o, e1, o, D1, D1, e2, o);
        return new HashSet<>(Arrays.asList(o, e1));
    }

    @Test
    void modBookDateSetsTodayOnThoseEntriesKeepsValuesAndClearsOnUn() {
        // beginwork sets today only where no begin date exists. So o gets today, e1 keeps D1, and
        // e2, not in the set, stays null.
        service.modBookDate(order(), "beginbookdate", "pom_mftorder", "beginwork");
        assertEquals(today, begin(ENTRY, o));
        assertEquals(D1, begin(ENTRY, e1));
        assertNull(begin(ENTRY, e2));
        // unbeginwork clears the date of the given entry.
        service.modBookDate(new HashSet<>(Arrays.asList(e1)), "beginbookdate", "pom_mftorder", "unbeginwork");
        assertNull(begin(ENTRY, e1));
    }

    @Test
    void getCloseBookDateGivesStoredOrTodayWithoutSaving() {
        // Returns the stored close date, or today when there is none: o gets today and e1 gets D1.
        // The later null check shows nothing is written back.
        Map<Long, Date> dates = service.getCloseBookDate("pom_mftorder", order());
        assertEquals(today, dates.get(o));
        assertEquals(D1, dates.get(e1));
        assertNull(one("SELECT fclosebookdate AS x FROM " + ENTRY + " = ?", o));
    }

    @Test
    void beginWorkSetsAndClearsCachedEntriesWithIntegerIds() throws Exception {
        long stock = id();
        order();
        // The stock row points at entry o through forderentryid, so beginning o must also stamp
        // the stock row.
        sql("INSERT INTO t_pom_mftstock (fid, forderentryid) VALUES (?, ?)", stock, o);
        // The cache region name starts with the account id acct1 set in TestBase. The service
        // reads its input from this region.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("acct1bd-mpdm-technicstplop");
        cache.put("beginWorkOrderEntryIds", "[" + o + "]");
        cache.put("unBeginWorkOrderEntryIds", "[" + e1 + "]");
        cache.put("orderEntryKey", "pom_mftorder");
        // Both parameters are null, so all input comes from the three cache keys.
        new BeginWorkBookDateServiceDtxImpl().execute(null, null);
        assertEquals(today, begin(ENTRY, o));
        assertEquals(today, begin(STOCK, stock));
        assertNull(begin(ENTRY, e1));
        // Concatenating the two reads gives "" only if both are empty strings. A missing key would
        // add "null", so the service must leave the keys empty rather than remove them.
        assertEquals("", cache.get("beginWorkOrderEntryIds") + "" + cache.get("unBeginWorkOrderEntryIds"));
    }

    @Test
    void reportSetsEarliestDateOnLinkedAndSplitEntriesSkippingLockedOnes() throws Exception {
        long order = id(), a = id(), child = id(), locked = id(), r1 = id(), r2 = id(), stock = id(), order2 = id(), e3 = id(), e4 = id();
        String no = "RP" + order, no2 = "RP" + order2;
        Date d2 = java.sql.Date.valueOf("2024-05-02");
        sql("INSERT INTO t_pom_mftorder (fid, fbillno) VALUES (?, ?), (?, ?)", order, no, order2, no2);
        // a, locked and e3 are top-level entries (fpid 0). child is split from a. e3 belongs to
        // order2.
        sql("INSERT INTO t_pom_mftorder_treeentryentity (fentryid, fid, fpid) VALUES (?, ?, 0), (?, ?, ?), (?, ?, 0), (?, ?, 0)",
                a, order, child, order, a, locked, order, e3, order2);
        sql("INSERT INTO t_pom_mftorder_treeentryentity (fentryid, fid, fbeginbookdate) VALUES (?, ?, ?)", e4, order2, d2);
        sql("INSERT INTO t_pom_mftstock (fid, forderentryid) VALUES (?, ?)", stock, a);
        // r1 is booked on 2024-05-03 and r2 on D1 (2024-05-01).
        sql("INSERT INTO t_pom_mftorderreport (fid, fbookdate) VALUES (?, '2024-05-03'), (?, ?)", r1, r2, D1);
        // Report rows reach entries either by fmanufactureentryid or by fmftentryid as text.
        // Traced through: a gets r1 and r2 (a's id given as text), so D1. child follows a, so D1.
        // e3 gets r1 and a r2 row with no bill number, so D1. e4 stays d2.
        sql("INSERT INTO t_pom_mftorderreport_sumentry (fentryid, fid, fmatertype, fmanufactureentryid, fmftentryid, fmanufacturenun)"
                + " VALUES (?, ?, 'C', ?, NULL, ?), (?, ?, 'C', NULL, ?, ?), (?, ?, 'C', ?, NULL, ?),"
                + " (?, ?, 'C', ?, NULL, ?), (?, ?, 'C', ?, NULL, ?), (?, ?, 'C', ?, NULL, NULL)",
                id(), r1, a, no, id(), r2, "" + a, no, id(), r2, locked, no, id(), r1, e3, no2, id(), r1, e4, no2, id(), r2, e3);
        CommonParam param = new CommonParam();
        param.put("ids", Arrays.asList(r1, r2));
        // A report entity the service does not handle must return without error before the real
        // run.
        param.put("entityName", "unknown_report");
        new ReportOrderBookDateServiceImpl().execute(param, null);
        param.put("entityName", "pom_mftorderreport");
        // Holding the per-entry lock means the service must skip locked and leave its date null
        // instead of waiting.
        DLock held = DLock.create("updateorderdbookdate/" + locked);
        held.tryLock();
        new ReportOrderBookDateServiceImpl().execute(param, null);
        held.unlock();
        assertEquals(D1, begin(ENTRY, a));
        assertEquals(D1, begin(ENTRY, child));
        assertNull(begin(ENTRY, locked));
        assertEquals(D1, begin(STOCK, stock));
        assertEquals(D1, begin(ENTRY, e3));
        assertEquals(d2, begin(ENTRY, e4));
    }
}
