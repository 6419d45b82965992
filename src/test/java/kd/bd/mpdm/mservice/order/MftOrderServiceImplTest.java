/*
 * Tests MftOrderServiceImpl on pom_mftorder entries created before each test. Order o has entry
 * open (status A, qty 10, base qty 10, reported 4, begin book date set) and entry closed (status
 * C, qty 3, reported 5). Order other has one entry of its own. col and num read a single column of
 * one entry, so each test checks the stored rows rather than in-memory objects.
 */
package kd.bd.mpdm.mservice.order;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MftOrderServiceImplTest extends TestBase {
    private static final String O = "pom_mftorder";
    private final MftOrderServiceImpl service = new MftOrderServiceImpl();
    /** Order o: a begun open entry and a closed one; other: entry (and id) of another order. */
    private final long o = id(), open = id(), closed = id(), other = id();

    @BeforeEach
    void orders() {
        sql("INSERT INTO t_pom_mftorder (fid) VALUES (?), (?)", o, other);
        sql("INSERT INTO t_pom_mftorder_treeentryentity (fentryid, fid, fseq, fbizstatus, fqty, fbaseqty, frptbaseqty,"
                + " fbeginbookdate) VALUES (?, ?, 1, 'A', 10, 10, 4, NOW()), (?, ?, 2, 'C', 3, 3, 5, NULL),"
                + " (?, ?, 1, 'A', 1, 1, 0, NULL)", open, o, closed, o, other, other);
    }

    private static Object col(String c, long e) {
        return one("select " + c + " as x from t_pom_mftorder_treeentryentity where fentryid = ?", e);
    }

    private static int num(String c, long e) {
        return ((Number) col(c, e)).intValue();
    }

    @Test
    void batchCulUseQtyByOrderEntryId() {
        // Each stock bill points at the order entry whose id it reuses.
        sql("INSERT INTO t_pom_mftstock (fid, forderentryid) VALUES (?, ?), (?, ?)", open, open, other, other);
        sql("INSERT INTO t_pom_mftstock_stockentry (fentryid, fid, fqtynumerator, fqtydenominator) VALUES"
                + " (?, ?, 3, 2), (?, ?, 3, 2)", open, open, other, other);
        service.batchCulUseQtyByOrderEntryId(singletonList(open), O);
        String q = "select CAST(fuseqty AS INT) as x from t_pom_mftstock_stockentry where fentryid = ?";
        // open's use qty is its base qty 10 × 3 / 2 = 15. other's entry was not passed, so its use
        // qty stays null.
        assertEquals(asList(15, null), asList(one(q, open), one(q, other)));
    }

    @Test
    void splitOrder() {
        JSONObject p = JSONObject.parseObject("{entity: '" + O + "', entryid: " + open + "}");
        // open has base qty 10 minus reported 4 = 6 left, so splitting off 7 fails, 0 fails and 6
        // succeeds. Its base qty drops to 4, and a child row with fpid open, base qty 6 and seq 3
        // follows the seqs 1 and 2 already there.
        for (int qty : new int[]{7, 0, 6}) {
            p.put("splitqty", qty);
            assertEquals(qty == 6, service.splitOrder(p).getBooleanValue("success"));
        }
        assertEquals(4, num("fbaseqty", open));
        assertEquals(3, one("select fseq as x from t_pom_mftorder_treeentryentity where fpid = ? and fbaseqty = 6", open));
    }

    @Test
    void closeOrInvalidOrderByOrderEntryId() {
        Set<Long> ids = new HashSet<>(asList(open, other, closed));
        // closed, already status C, returns success false. open, which has a begin book date,
        // turns to B and gets today's close date, while other, never begun, turns to C.
        assertEquals(false, service.closeOrInvalidOrderByOrderEntryId(ids, O).get(closed).get("success"));
        assertEquals(asList("B", "C"), asList(col("fbizstatus", open), col("fbizstatus", other)));
        assertEquals(true, col("fclosebookdate = CURRENT_DATE", open));
    }

    @Test
    void xOrderByOrderEntryIdNew() {
        Map<Long, Map<String, Object>> c = new HashMap<>();
        c.put(open, singletonMap("qty", 7));
        c.put(closed, singletonMap("qty", 7));
        // open's qty changes to 7; closed is rejected and keeps 3.
        assertEquals(false, service.xOrderByOrderEntryIdNew(c, O).get(closed).get("success"));
        assertEquals(asList(7, 3), asList(num("fqty", open), num("fqty", closed)));
    }

    @Test
    void getOrderEntrySeq() {
        // An empty collection gives seq 1.
        assertEquals(1, service.getOrderEntrySeq(new DynamicObjectCollection()));
    }

    @Test
    void updateOrderEntryQty() {
        Map<Long, List<BigDecimal>> c = new HashMap<>();
        // Each change lists a qty delta and a base qty delta. Change 1 takes open from qty 10 to
        // 11 and base qty 10 to 20. Change 2 would drive qty negative, so it alone is rejected and
        // is the only key in the result for open.
        c.put(1L, asList(BigDecimal.ONE, BigDecimal.TEN));
        c.put(2L, asList(BigDecimal.valueOf(-20), BigDecimal.ZERO));
        Map<Long, Map<Long, String>> res = service.updateOrderEntryQty(O, singletonMap(open, c), null);
        assertEquals(Collections.singleton(2L), res.get(open).keySet());
        assertEquals(asList(11, 20), asList(num("fqty", open), num("fbaseqty", open)));
    }

    @Test
    void calPomSeparableBaseQty() {
        // open gives base qty 10 less reported 4 = 6; closed gives 0.
        Map<Long, BigDecimal> res = service.calPomSeparableBaseQty(O, new HashSet<>(asList(open, closed)));
        assertEquals(asList(6, 0), asList(res.get(open).intValueExact(), res.get(closed).intValueExact()));
    }

    @Test
    void processData() {
        long org = id(), mat = id(), planner = id();
        // The plan row's fid reuses the material id; it ties org and material to planner.
        sql("INSERT INTO t_mpdm_materialplan (fid, fmaterial, fcreateorg, fplanner) VALUES (?, ?, ?, ?)", mat, mat, org, planner);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(O);
        order.set("org", org);
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("material", mat);
        row.set("qty", BigDecimal.TEN);
        // processData fills base qty from qty (10) and takes the planner from the plan of the
        // order's org and the row's material.
        assertEquals("200", service.processData(singletonList(order), null).get("responseCode"));
        assertEquals(asList(BigDecimal.TEN, planner), asList(row.get("baseqty"), row.getLong("planner")));
        // any exception but a business one becomes a 500 response
        assertEquals("500", service.processData(null, null).get("responseCode"));
    }
}
