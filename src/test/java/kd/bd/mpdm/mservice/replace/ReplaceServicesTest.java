package kd.bd.mpdm.mservice.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.mservice.appstart.MpdmAppStarter;
import kd.bos.orm.query.QFilter;
import kd.sdk.mmc.mpdm.IMatReplacePlanSDKService;
import kd.sdk.mmc.mpdm.IReplaceByQtySDKService;
import kd.sdk.mmc.mpdm.MpdmInitializer;

class ReplaceServicesTest extends TestBase {
    private final long org = id(), plan = id(), mat = id(), rep = id();

    private void plan() {
        new MpdmAppStarter().start();
        sql("insert into t_mpdm_replaceplan (fid, fcreateorg, fbiztype) values (?,?,'B')", plan, org);
        sql("insert into t_mpdm_replaceplan_entryentity (fentryid, fid, fmaterial, freplacematerial, freplacerate)"
                + " values (?,?,?,?,2)", id(), plan, mat, rep);
    }

    @Test
    void planIdsEffectedBomRowsMatchAndSetOrClearPlan() {
        plan();
        IMatReplacePlanSDKService svc = MpdmInitializer.iMatReplacePlanSDKService;
        long bom = id(), r1 = id(), r2 = id();
        sql("insert into t_pdm_mftbom (fid) values (?)", bom);
        sql("insert into t_pdm_mftbom_entry (fentryid, fid, fmaterial) values (?,?,?), (?,?,?)", r1, bom, mat, r2, bom, id());
        assertEquals("[" + plan + "]", svc.getReplacePlanIdByMat(org, new JSONArray(Arrays.asList(mat)), "B").toString());
        QFilter byBom = new QFilter("id", "=", bom);
        assertEquals("{" + bom + "=[" + r1 + "]}", svc.getEffectEntryIdSetByFilter(null, byBom, plan, false, "B").toString());
        assertTrue(svc.getEffectEntryIdSetByFilter(null, byBom, plan, true, "B").isEmpty());
        assertTrue(svc.checkBomEntryIdMatch(plan, new HashSet<>(Arrays.asList(r1)), "B"));
        assertFalse(svc.checkBomEntryIdMatch(plan, new HashSet<>(Arrays.asList(r1, r2)), "B"));
        assertFalse(svc.autoReplaceBomData(id(), plan, byBom, true).isEmpty());
        assertEquals("", svc.autoReplaceBomData(org, plan, byBom, true));
        String stored = "select freplaceplan as x from t_pdm_mftbom_entry where fentryid = ?";
        assertEquals(plan, one(stored, r1));
        assertEquals("", svc.autoReplaceBomData(org, plan, byBom, false));
        assertEquals(null, one(stored, r1));
    }

    @Test
    void replaceByQtyAddsReplacementRowOnce() {
        plan();
        IReplaceByQtySDKService svc = MpdmInitializer.iReplaceByQtySDKService;
        long stock = id();
        sql("insert into t_pom_mftstock (fid) values (?)", stock);
        sql("insert into t_pom_mftstock_stockentry (fentryid, fid, fmaterial, fuseqty, freplaceplan) values (?,?,?,3,?)",
                id(), stock, mat, plan);
        assertEquals("", svc.replaceByQty("pom_mftstock"));
        assertEquals("", svc.replaceByQty("pom_mftstock"));
        assertEquals("6:" + rep, one("select listagg(cast(fuseqty as int) || ':' || fmaterial) as x"
                + " from t_pom_mftstock_stockentry where fid = ? and fmaterial <> ?", stock, mat));
        assertFalse(svc.replaceByQty("pom_mftorder").isEmpty());
    }
}
