package kd.bd.mpdm.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;
import kd.bos.kdtx.common.CommonParam;

class BookDateDtxTest extends TestBase {
    private static final Date D1 = java.sql.Date.valueOf("2024-05-01"), D3 = java.sql.Date.valueOf("2024-05-03");

    static void entry(long order, long id, long pid, Date begin) {
        sql("INSERT INTO t_pom_mftorder_treeentryentity (fentryid, fid, fpid, fbeginbookdate) VALUES (?, ?, ?, ?)", id, order, pid, begin);
    }

    static Object begin(long entryId) {
        return one("SELECT fbeginbookdate AS x FROM t_pom_mftorder_treeentryentity WHERE fentryid = ?", entryId);
    }

    static Object billBegin(String table, long id) {
        return one("SELECT fbeginbookdate AS x FROM " + table + " WHERE fid = ?", id);
    }

    @Test
    void beginWorkSetsAndClearsCachedEntriesWithIntegerIds() throws Exception {
        long order = id(), e1 = id() % 2000000000L, e2 = id() % 2000000000L, stock = id();
        sql("INSERT INTO t_pom_mftorder (fid) VALUES (?)", order);
        entry(order, e1, 0, null);
        entry(order, e2, 0, D1);
        sql("INSERT INTO t_pom_mftstock (fid, forderentryid) VALUES (?, ?)", stock, e1);
        sql("INSERT INTO t_pom_xmftstock (fid, forderentryid, fbeginbookdate) VALUES (?, ?, ?)", stock, e2, D1);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("acct1bd-mpdm-technicstplop");
        cache.put("beginWorkOrderEntryIds", "[" + e1 + "]");
        cache.put("unBeginWorkOrderEntryIds", "[" + e2 + "]");
        cache.put("orderEntryKey", "pom_mftorder");
        new BeginWorkBookDateServiceDtxImpl().execute(null, null);
        Date today = DateUtils.getShortDate(new Date());
        assertEquals(today, begin(e1));
        assertEquals(today, billBegin("t_pom_mftstock", stock));
        assertNull(begin(e2));
        assertNull(billBegin("t_pom_xmftstock", stock));
        assertEquals("", cache.get("beginWorkOrderEntryIds") + "" + cache.get("unBeginWorkOrderEntryIds"));
    }

    @Test
    void reportSetsEarliestDateOnLinkedAndSplitEntriesSkippingLockedOnes() throws Exception {
        long order = id(), a = id(), child = id(), locked = id(), r1 = id(), r2 = id(), stock = id();
        sql("INSERT INTO t_pom_mftorder (fid, fbillno) VALUES (?, ?)", order, "RP" + order);
        entry(order, a, 0, null);
        entry(order, child, a, null);
        entry(order, locked, 0, null);
        sql("INSERT INTO t_pom_mftstock (fid, forderentryid) VALUES (?, ?)", stock, a);
        sql("INSERT INTO t_pom_mftorderreport (fid, fbookdate) VALUES (?, ?), (?, ?)", r1, D3, r2, D1);
        String row = "INSERT INTO t_pom_mftorderreport_sumentry (fentryid, fid, fmatertype, fmanufactureentryid, fmftentryid,"
                + " fmanufacturenun) VALUES (?, ?, 'C', ?, ?, ?)";
        sql(row, id(), r1, a, null, "RP" + order);
        sql(row, id(), r2, null, String.valueOf(a), "RP" + order);
        sql(row, id(), r2, locked, null, "RP" + order);
        CommonParam param = new CommonParam();
        param.put("ids", Arrays.asList(r1, r2));
        param.put("entityName", "unknown_report");
        new ReportOrderBookDateServiceImpl().execute(param, null);
        assertNull(begin(a));

        param.put("entityName", "pom_mftorderreport");
        DLock held = DLock.create("updateorderdbookdate/" + locked);
        held.tryLock();
        try {
            new ReportOrderBookDateServiceImpl().execute(param, null);
        } finally {
            held.unlock();
        }
        assertEquals(D1, begin(a));
        assertEquals(D1, begin(child));
        assertNull(begin(locked));
        assertEquals(D1, billBegin("t_pom_mftstock", stock));
    }
}
