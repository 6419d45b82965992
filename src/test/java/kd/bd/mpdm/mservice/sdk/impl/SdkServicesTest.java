/*
 * Exercises the SDK services the way a caller reaches them, through MpdmInitializer's static
 * fields, which MpdmAppStarter.start is expected to fill. Before each test a replace plan of biz
 * type B is inserted for org, replacing mat by rep at rate 2. The tests cover default planner and
 * department lookup, transaction-type caches, plan-scope supplier and in-warehouse info,
 * replace-plan matching against BOM rows, and replacement by quantity on stock bills.
 */
package kd.bd.mpdm.mservice.sdk.impl;

import static java.util.Collections.singleton;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.mservice.appstart.MpdmAppStarter;
import kd.bos.orm.query.QFilter;
import kd.sdk.mmc.mpdm.IMatReplacePlanSDKService;
import kd.sdk.mmc.mpdm.IPlanScopeHelperSDKService;
import kd.sdk.mmc.mpdm.IProgrammeSDKService;
import kd.sdk.mmc.mpdm.MpdmInitializer;

/** The SDK services as an SDK caller uses them: through the MpdmInitializer slots. */
class SdkServicesTest extends TestBase {
    /**
     * These are fresh per test instance, so each test gets new ids for org, plan, material and
     * replacement.
     */
    private final long org = id(), plan = id(), mat = id(), rep = id();

    /**
     * map builds one request row: the given key and value plus the material.
     */
    private static Map<String, Object> map(String k, Object v, Object material) {
        Map<String, Object> map = new HashMap<>();
        map.put(k, v);
        map.put("material", material);
        return map;
    }

    @BeforeEach
    void start() {
        // Must run first: the services below are read from the slots it fills.
        new MpdmAppStarter().start();
        sql("insert into t_mpdm_replaceplan (fid, fcreateorg, fbiztype) values (?,?,'B')", plan, org);
        sql("insert into t_mpdm_replaceplan_entryentity (fentryid, fid, fmaterial, freplacematerial, freplacerate)"
                + " values (?,?,?,?,2)", id(), plan, mat, rep);
    }

    @Test
    void plannerAndDeptFromPlanBatchPrefersTransactionTypePlannerAndTransactionTypes() {
        IProgrammeSDKService svc = MpdmInitializer.iprogrammeSDKService;
        long tt = id(), ttNone = id();
        sql("insert into t_mpdm_materialplan (fid, fmaterial, fcreateorg, fplanner, fplandept) values (?,?,?,31,32)", id(), mat, org);
        // tt has planner 41, while ttNone has none.
        sql("insert into t_mpdm_transactproduct (fid, fplanner) values (?,41), (?,null)", tt, ttNone);
        assertEquals(31L, svc.getDefaultProgrammer(map("org", org, mat)).getPkValue());
        assertEquals(32L, svc.getDefaultDept(map("org", org, mat)).getPkValue());
        // An org with no plan for the material gives null.
        assertNull(svc.getDefaultProgrammer(map("org", id(), mat)));
        List<Map<String, Object>> orders = Arrays.asList(map("id", 1L, mat), map("id", 2L, id()));
        // With tt, every order gets 41, even order 2, whose material has no plan. With ttNone,
        // only order 1 gets the plan's 31, and order 2 is left out.
        assertEquals("{1=41, 2=41}", svc.getBatchDefaultProgrammer(orders, org, tt).toString());
        assertEquals("{1=31}", svc.getBatchDefaultProgrammer(orders, org, ttNone).toString());
        assertEquals(2, MpdmInitializer.iTransactionTypeSDKService.getDataCacheBySet(new HashSet<>(Arrays.asList(tt, ttNone))).size());
        // Both conditions must hold: planner 41 and id tt.
        QFilter[] filters = new QFilter("planner", "=", 41L).and("id", "=", tt).toArray();
        assertEquals(tt, MpdmInitializer.iTransactionTypeSDKService.getSingleDataCacheByQFilter(filters).getPkValue());
    }

    @Test
    void planScopeSupplierPerKeyAndInwarehouseOfEntrustOrgElseMftOrg() {
        IPlanScopeHelperSDKService svc = MpdmInitializer.iplanScopeHelperSDKService;
        long entrust = id();
        // mat has two plans: one in org (supplier 11, supply org 12, in-warehouse 13) and one in
        // entrust (21, 22, 23).
        sql("insert into t_mpdm_materialplan (fid, fmaterial, fcreateorg, fsupplier, fsupplyorg, finwarehouse)"
                + " values (?,?,?,11,12,13), (?,?,?,21,22,23)", id(), mat, org, id(), mat, entrust);
        Map<String, LinkedList<Object>> from = new HashMap<>();
        from.put("a", new LinkedList<>(Arrays.asList(mat, org)));
        from.put("b", new LinkedList<>(Arrays.asList(mat, id())));
        // Key a (mat in org) finds the plan; key b, with an unknown org, is left out of the
        // result.
        assertEquals("{a={supplier=11, supplyorg=12}}", svc.getBatchDefSupplierInfoConsiderInterAssist(from).toString());
        // With an entrust org its plan's in-warehouse, 23, is used; with null it falls back to
        // org's 13.
        assertEquals(23L, svc.getMaterialInwareInfo(org, entrust, singleton(mat)).get(mat).get("inwarehouse"));
        assertEquals(13L, svc.getMaterialInwareInfo(org, null, singleton(mat)).get(mat).get("inwarehouse"));
    }

    @Test
    void replacePlanIdsEffectedBomRowsMatchAndSetOrClearPlan() {
        IMatReplacePlanSDKService svc = MpdmInitializer.iMatReplacePlanSDKService;
        long bom = id(), r1 = id(), r2 = id();
        sql("insert into t_pdm_mftbom (fid) values (?)", bom);
        sql("insert into t_pdm_mftbom_entry (fentryid, fid, fmaterial) values (?,?,?), (?,?,?)", r1, bom, mat, r2, bom, id());
        assertEquals(singleton(plan), svc.getReplacePlanIdByMat(org, new JSONArray(Arrays.asList(mat)), "B"));
        QFilter byBom = new QFilter("id", "=", bom);
        // Maps the BOM id to the entry ids whose material is mat, which is r1 only, since r2 has
        // another material.
        String affected = "{" + bom + "=[" + r1 + "]}";
        assertEquals(affected, svc.getEffectEntryIdSetByFilter(null, byBom, plan, false, "B").toString());
        // The check holds only if every given entry matches, so adding r2 makes it false.
        assertTrue(svc.checkBomEntryIdMatch(plan, singleton(r1), "B"));
        assertFalse(svc.checkBomEntryIdMatch(plan, new HashSet<>(Arrays.asList(r1, r2)), "B"));
        // An org without the plan gets a non-empty message; org itself gets "". After the call
        // with true, the query with true finds r1, and after the call with false it finds nothing,
        // so the flag sets or clears the plan on the matching rows.
        assertFalse(svc.autoReplaceBomData(id(), plan, byBom, true).isEmpty());
        assertEquals("", svc.autoReplaceBomData(org, plan, byBom, true));
        assertEquals(affected, svc.getEffectEntryIdSetByFilter(null, byBom, plan, true, "B").toString());
        assertEquals("", svc.autoReplaceBomData(org, plan, byBom, false));
        assertTrue(svc.getEffectEntryIdSetByFilter(null, byBom, plan, true, "B").isEmpty());
    }

    @Test
    void replaceByQtyAddsReplacementRow() {
        long stock = id();
        sql("insert into t_pom_mftstock (fid) values (?)", stock);
        // A stock entry of mat with use qty 3 that carries the replace plan.
        sql("insert into t_pom_mftstock_stockentry (fentryid, fid, fmaterial, fuseqty, freplaceplan) values (?,?,?,3,?)",
                id(), stock, mat, plan);
        assertEquals("", MpdmInitializer.iReplaceByQtySDKService.replaceByQty("pom_mftstock"));
        // The added row is rep with 3 × rate 2 = 6.
        assertEquals("6:" + rep, one("select cast(fuseqty as int) || ':' || fmaterial as x"
                + " from t_pom_mftstock_stockentry where fid = ? and fmaterial <> ?", stock, mat));
        // For pom_mftorder a non-empty text is returned.
        assertFalse(MpdmInitializer.iReplaceByQtySDKService.replaceByQty("pom_mftorder").isEmpty());
    }
}
