package kd.bd.mpdm.mservice.order;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MftOrderServiceImplTest extends TestBase {
    private static final String O = "pom_mftorder";
    private final MftOrderServiceImpl service = new MftOrderServiceImpl();

    /** New entry (next seq) of the order; qty = baseqty. */
    private static long entry(long order, String status, int qty, int rpt) {
        sql("MERGE INTO t_pom_mftorder (fid) KEY(fid) VALUES (?)", order);
        long e = id();
        sql("INSERT INTO t_pom_mftorder_treeentryentity (fentryid, fid, fseq, fbizstatus, fqty, fbaseqty, frptbaseqty)"
                + " VALUES (?, ?, (SELECT COUNT(*) + 1 FROM t_pom_mftorder_treeentryentity WHERE fid = ?), ?, ?, ?, ?)",
                e, order, order, status, qty, qty, rpt);
        return e;
    }

    private static Object col(String c, long e) {
        return one("select " + c + " as x from t_pom_mftorder_treeentryentity where fentryid = ?", e);
    }

    private static int num(String c, long e) {
        return ((Number) col(c, e)).intValue();
    }

    @Test
    void batchCulUseQtyByOrderEntryId() {
        long e1 = entry(id(), "A", 10, 0), e2 = entry(id(), "A", 4, 0), s1 = id(), s2 = id(), r1 = id(), r2 = id();
        sql("INSERT INTO t_pom_mftstock (fid, forderentryid) VALUES (?, ?), (?, ?)", s1, e1, s2, e2);
        sql("INSERT INTO t_pom_mftstock_stockentry (fentryid, fid, fseq, fqtynumerator, fqtydenominator) VALUES"
                + " (?, ?, 1, 3, 2), (?, ?, 1, 3, 2)", r1, s1, r2, s2);
        service.batchCulUseQtyByOrderEntryId(singletonList(e1), O);
        String q = "select fuseqty as x from t_pom_mftstock_stockentry where fentryid = ?";
        assertEquals(15, ((Number) one(q, r1)).intValue());
        assertNull(one(q, r2));
    }

    @Test
    void splitOrder() {
        long order = id(), src = entry(order, "A", 10, 4);
        entry(order, "A", 1, 0);
        JSONObject p = new JSONObject();
        p.put("entity", O);
        p.put("entryid", src);
        for (int bad : new int[]{7, 0}) {
            p.put("splitqty", bad);
            assertFalse(service.splitOrder(p).getBooleanValue("success"));
        }
        assertEquals(10, num("fbaseqty", src));
        p.put("splitqty", 6);
        long n = service.splitOrder(p).getLongValue("newentryid");
        assertEquals(asList(4, 6, 3), asList(num("fbaseqty", src), num("fbaseqty", n), num("fseq", n)));
        assertEquals(src, col("fpid", n));
    }

    @Test
    void closeOrInvalidOrderByOrderEntryId() {
        long o = id(), begun = entry(o, "A", 1, 0), fresh = entry(o, "A", 1, 0), closed = entry(o, "B", 1, 0);
        sql("UPDATE t_pom_mftorder_treeentryentity SET fbeginbookdate = NOW() WHERE fentryid = ?", begun);
        Set<Long> ids = new HashSet<>(asList(begun, fresh, closed));
        Map<Long, Map<String, Object>> res = service.closeOrInvalidOrderByOrderEntryId(ids, O);
        assertEquals("B", col("fbizstatus", begun));
        assertEquals(DateUtils.getShortDate(new Date()), col("fclosebookdate", begun));
        assertEquals("C", col("fbizstatus", fresh));
        assertNull(col("fclosebookdate", fresh));
        assertEquals(false, res.get(closed).get("success"));
    }

    @Test
    void xOrderByOrderEntryIdNew() {
        long o = id(), open = entry(o, "A", 1, 0), closed = entry(o, "C", 1, 0);
        Map<Long, Map<String, Object>> c = new HashMap<>();
        c.put(open, singletonMap("qty", 7));
        c.put(closed, singletonMap("qty", 7));
        Map<Long, Map<String, Object>> res = service.xOrderByOrderEntryIdNew(c, O);
        assertEquals(asList(7, 1), asList(num("fqty", open), num("fqty", closed)));
        assertEquals(false, res.get(closed).get("success"));
    }

    @Test
    void getOrderEntrySeq() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        assertEquals(1, service.getOrderEntrySeq(rows));
        rows.addNew().set("seq", 3);
        rows.addNew().set("seq", 1);
        assertEquals(4, service.getOrderEntrySeq(rows));
    }

    @Test
    void updateOrderEntryQty() {
        long e = entry(id(), "A", 10, 0), missing = id();
        Map<Long, Map<Long, List<BigDecimal>>> c = new HashMap<>();
        c.put(e, new HashMap<>());
        c.get(e).put(1L, asList(BigDecimal.ONE, BigDecimal.TEN));
        c.get(e).put(2L, asList(BigDecimal.valueOf(-20), BigDecimal.ZERO));
        c.put(missing, singletonMap(3L, asList(BigDecimal.ONE, BigDecimal.ONE)));
        Map<Long, Map<Long, String>> res = service.updateOrderEntryQty(O, c, null);
        assertEquals(asList(11, 20), asList(num("fqty", e), num("fbaseqty", e)));
        assertEquals(Collections.singleton(2L), res.get(e).keySet());
        assertTrue(res.get(missing).containsKey(3L));
    }

    @Test
    void calPomSeparableBaseQty() {
        long o = id(), e1 = entry(o, "A", 10, 4), e2 = entry(o, "A", 3, 5);
        Map<Long, BigDecimal> res = service.calPomSeparableBaseQty(O, new HashSet<>(asList(e1, e2)));
        assertEquals(asList(6, 0), asList(res.get(e1).intValueExact(), res.get(e2).intValueExact()));
    }

    @Test
    void processData() {
        long org = id(), mat = id(), planner = id();
        sql("INSERT INTO t_mpdm_materialplan (fid, fmaterial, fcreateorg, fplanner) VALUES (?, ?, ?, ?)",
                id(), mat, org, planner);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(O);
        order.set("org", org);
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("material", mat);
        row.set("qty", BigDecimal.TEN);
        assertEquals("200", service.processData(singletonList(order), null).get("responseCode"));
        assertEquals(BigDecimal.TEN, row.get("baseqty"));
        assertEquals(planner, row.getLong("planner"));
        List<DynamicObject> biz = singletonList(new FailingOrder(new KDBizException("biz")));
        assertThrows(KDBizException.class, () -> service.processData(biz, null));
        Map<String, Object> res = service.processData(
                singletonList(new FailingOrder(new IllegalStateException("boom"))), null);
        assertEquals(asList("500", "boom"), asList(res.get("responseCode"), res.get("responseMsg")));
    }
}

/** An order whose entries throw e. */
class FailingOrder extends DynamicObject {
    private final RuntimeException e;

    FailingOrder(RuntimeException e) {
        super(null);
        this.e = e;
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        throw e;
    }
}
