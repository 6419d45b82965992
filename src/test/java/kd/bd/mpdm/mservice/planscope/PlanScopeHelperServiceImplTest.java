package kd.bd.mpdm.mservice.planscope;

import static java.util.Collections.singleton;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.mservice.appstart.MpdmAppStarter;
import kd.sdk.mmc.mpdm.IPlanScopeHelperSDKService;
import kd.sdk.mmc.mpdm.MpdmInitializer;

class PlanScopeHelperServiceImplTest extends TestBase {

    @Test
    void supplierPerKeyAndInwarehouseOfEntrustOrgElseMftOrg() {
        new MpdmAppStarter().start();
        IPlanScopeHelperSDKService svc = MpdmInitializer.iplanScopeHelperSDKService;
        long mat = id(), org = id(), entrust = id();
        sql("insert into t_mpdm_materialplan (fid, fmaterial, fcreateorg, fsupplier, fsupplyorg, finwarehouse)"
                + " values (?,?,?,11,12,13), (?,?,?,21,22,23)", id(), mat, org, id(), mat, entrust);
        Map<String, LinkedList<Object>> from = new HashMap<>();
        from.put("a", new LinkedList<>(Arrays.asList(mat, org)));
        from.put("b", new LinkedList<>(Arrays.asList(mat, id())));
        assertEquals("{a={supplier=11, supplyorg=12}}", svc.getBatchDefSupplierInfoConsiderInterAssist(from).toString());
        assertEquals(23L, svc.getMaterialInwareInfo(org, entrust, singleton(mat)).get(mat).get("inwarehouse"));
        assertEquals(13L, svc.getMaterialInwareInfo(org, null, singleton(mat)).get(mat).get("inwarehouse"));
    }
}
