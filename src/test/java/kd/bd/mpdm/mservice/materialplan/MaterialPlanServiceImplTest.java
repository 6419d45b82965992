/*
 * Checks materialPlanAttrSync, which takes a map from plan id to new material attribute and
 * returns "successIds" and an "errorMap". plan gives each plan its own org and sets that org's
 * intmaterialattrsync parameter, so the parameter can be varied per plan. An extension registered
 * under MATERIALPLAN_ATTR_SYNC sets the planner on the rows, and a check constraint makes exactly
 * one save fail. row renders attribute/supply network/planner, with 0 for null.
 */
package kd.bd.mpdm.mservice.materialplan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.business.custom.ext.IMaterialplanAttrSyncExt;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class MaterialPlanServiceImplTest extends TestBase {

    /** A plan of a new org whose sync parameter is the given one. */
    private static long plan(String sync, String attr, String newAttr, Map<Long, String> req) {
        // A fresh org per plan keeps each sync parameter local to one plan.
        long id = id(), org = id();
        SystemParamServiceHelper.setAppParameter("mpdm", org, "intmaterialattrsync", sync);
        sql("insert into t_mpdm_materialplan (fid, fcreateorg, fmaterialattr, fsupplynetwork) values (?, ?, ?, 9)", id, org, attr);
        req.put(id, newAttr);
        return id;
    }

    private static Object row(long id) {
        return one("select fmaterialattr || '/' || coalesce(fsupplynetwork, 0) || '/' || coalesce(fplanner, 0) as x"
                + " from t_mpdm_materialplan where fid = ?", id);
    }

    @Test
    @SuppressWarnings("unchecked")
    void attrSyncByOrgParameterWithExtensionAndSaveErrors() {
        Map<Long, String> req = new HashMap<>();
        // Per the final assertion: keptC (parameter B, 10060 to 10040) keeps 10060 and supply
        // network 9; changedC (parameter A) becomes 10040 with its supply network cleared to 0;
        // notToC (B, 10030 to 10060) stays 10030/9; bad (A, to X) fails to save. The three saved
        // plans get planner 77 from the extension, while bad keeps 0.
        long keptC = plan("B", "10060", "10040", req), changedC = plan("A", "10060", "10040", req),
                notToC = plan("B", "10030", "10060", req), bad = plan("A", "10030", "X", req);
        PluginProxy.register("MATERIALPLAN_ATTR_SYNC", (IMaterialplanAttrSyncExt) rows -> rows.forEach(r -> r.set("planner", 77L)));
        // The constraint rejects only attribute X, so bad is the only failing save; it is dropped
        // right after the call to restore the table.
        sql("alter table t_mpdm_materialplan add constraint ck_reject check (fmaterialattr <> 'X')");
        Map<String, Object> res = new MaterialPlanServiceImpl().materialPlanAttrSync(req);
        sql("alter table t_mpdm_materialplan drop constraint ck_reject");
        assertEquals(3, ((List<Object>) res.get("successIds")).size());
        String err = ((Map<Long, String>) res.get("errorMap")).get(bad);
        // The error text starts with a fixed prefix and carries the database's constraint name.
        assertTrue(err.startsWith("计划信息同步物料属性保存失败：") && err.toUpperCase().contains("CK_REJECT"), err);
        assertEquals("10060/9/77|10040/0/77|10030/9/77|10030/9/0", row(keptC) + "|" + row(changedC) + "|" + row(notToC) + "|" + row(bad));
    }
}
