/*
 * Checks three resource checks through getBizQueryBizIdMap. The params map holds a "qfilter" on
 * order ids, an "errorlimitcount" and optionally a "mainentity". Each check returns a map keyed by
 * the ids of the orders that fail it: a BOM that is not the latest, a process route, or stock use
 * beyond inventory. order creates an order with one entry whose id equals the order id.
 */
package kd.bd.mpdm.mservice.resourcecheck;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

class ResourceCheckTest extends TestBase {

    /**
     * The entry reuses the order id, which is the key the checks return.
     */
    private static long order(long org, long material, Long bom, Long route) {
        long o = id();
        sql("insert into t_pom_mftorder (fid, forg) values (?, ?)", o, org);
        sql("insert into t_pom_mftorder_treeentryentity (fentryid, fid, fmaterial, fbom, fprocessroute) values (?, ?, ?, ?, ?)",
                o, o, material, bom, route);
        return o;
    }

    private static Map<String, Object> params(Object limit, Long... orders) {
        Map<String, Object> p = new HashMap<>();
        p.put("qfilter", new QFilter("id", QCP.in, Arrays.asList(orders)));
        p.put("errorlimitcount", limit);
        return p;
    }

    @Test
    void bomNotLatestIsReported() {
        long org = id(), m = id(), old = id(), latest = id();
        // For material m in org: old is status C dated 2020, latest is C dated 2021, and a status
        // A row is dated 2022. That newest row must not count as latest, since current, which sits
        // on the 2021 BOM, is not reported.
        sql("insert into t_pdm_mftbom values (?, ?, ?, 'C', '1', '2020-01-01'), (?, ?, ?, 'C', '1', '2021-01-01'),"
                + " (?, ?, ?, 'A', '1', '2022-01-01')", old, m, org, latest, m, org, id(), m, org);
        long stale = order(org, m, old, null), current = order(org, m, latest, null);
        CheckOrderBomServiceImpl impl = new CheckOrderBomServiceImpl();
        assertEquals(new HashSet<>(Arrays.asList(stale)), impl.getBizQueryBizIdMap(params(null, stale, current)).keySet());
        // Without a qfilter, both the map and the set are empty.
        assertTrue(impl.getBizQueryBizIdMap(new HashMap<>()).isEmpty());
        assertTrue(impl.getBizQueryBizIdSet(new HashMap<>()).isEmpty());

        long bad = id();
        sql("insert into t_badmat_mftorder (fid, forg) values (?, ?)", bad, org);
        // mainentity makes the check query badmat_mftorder, whose material holds the text 'x'. The
        // failing query is expected to surface as a KDBizException.
        sql("insert into t_badmat_mftorder_treeentryentity (fentryid, fid, fseq, fmaterial) values (?, ?, 1, 'x')", bad, bad);
        Map<String, Object> p = params(null, bad);
        p.put("mainentity", "badmat_mftorder");
        assertThrows(KDBizException.class, () -> impl.getBizQueryBizIdMap(p));
    }

    @Test
    void routeNotMainTypeAIsReportedUpToLimit() {
        long org = id(), m = id(), typeB = id(), olderA = id(), typeA = id();
        // The routes' last column is B for typeB and A for olderA and typeA. Orders on typeB and
        // olderA are reported; the order with no route and the one on typeA are not.
        sql("insert into t_pdm_route values (?, ?, ?, 'C', '1', 'B'), (?, ?, ?, 'C', '1', 'A'), (?, ?, ?, 'C', '1', 'A')",
                typeB, m, org, olderA, m, org, typeA, m, org);
        long s1 = order(org, m, null, typeB), old = order(org, m, null, olderA), none = order(org, m, null, null), ok = order(org, m, null, typeA);
        CheckOrderProcessRouteImpl impl = new CheckOrderProcessRouteImpl();
        assertEquals(new HashSet<>(Arrays.asList(s1, old)), impl.getBizQueryBizIdMap(params(5, s1, old, none, ok)).keySet());
        // A limit of 1 cuts the two failures down to one.
        assertEquals(1, impl.getBizQueryBizIdMap(params(1, s1, old, none, ok)).size());
    }

    @Test
    void stockBeyondInventoryIsReported() {
        long org = id(), m = id(), short_ = order(org, m, null, null), covered = order(org, m, null, null);
        // Inventory for org and m is 10 + 5 = 15; the 100 belongs to another org and does not
        // count. short_ needs 16 and is reported, while covered needs exactly 15 and passes.
        sql("insert into t_im_inventory values (?, ?, ?, 10), (?, ?, ?, 5), (?, ?, ?, 100)", id(), org, m, id(), org, m, id(), id(), m);
        sql("insert into t_pom_mftstock (fid, forderentryid) values (?, ?), (?, ?)", short_, short_, covered, covered);
        sql("insert into t_pom_mftstock_stockentry (fentryid, fid, fseq, fmaterial, fuseqty) values (?, ?, 1, ?, 16), (?, ?, 1, ?, 15)",
                short_, short_, m, covered, covered, m);
        assertEquals(new HashSet<>(Arrays.asList(short_)),
                new CheckMaterialInvBeforeOrderIssueImpl().getBizQueryBizIdMap(params(null, short_, covered)).keySet());
    }
}
