package kd.bd.mpdm.mservice.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.mservice.appstart.MpdmAppStarter;
import kd.bos.orm.query.QFilter;
import kd.sdk.mmc.mpdm.IProgrammeSDKService;
import kd.sdk.mmc.mpdm.ITransactionTypeSDKService;
import kd.sdk.mmc.mpdm.MpdmInitializer;

class ProgrammeServiceImplTest extends TestBase {

    private static Map<String, Object> map(String k, Object v, Object material) {
        Map<String, Object> map = new HashMap<>();
        map.put(k, v);
        map.put("material", material);
        return map;
    }

    @Test
    void plannerAndDeptFromPlanBatchPrefersTransactionTypePlannerAndTransactionTypes() {
        new MpdmAppStarter().start();
        IProgrammeSDKService svc = MpdmInitializer.iprogrammeSDKService;
        long mat = id(), org = id(), tt = id(), ttNone = id();
        sql("insert into t_mpdm_materialplan (fid, fmaterial, fcreateorg, fplanner, fplandept) values (?,?,?,31,32)", id(), mat, org);
        sql("insert into t_mpdm_transactproduct (fid, fplanner) values (?,41), (?,null)", tt, ttNone);
        assertEquals(31L, svc.getDefaultProgrammer(map("org", org, mat)).getPkValue());
        assertEquals(32L, svc.getDefaultDept(map("org", org, mat)).getPkValue());
        assertNull(svc.getDefaultProgrammer(map("org", id(), mat)));
        List<Map<String, Object>> orders = Arrays.asList(map("id", 1L, mat), map("id", 2L, id()));
        assertEquals("{1=41, 2=41}", svc.getBatchDefaultProgrammer(orders, org, tt).toString());
        assertEquals("{1=31}", svc.getBatchDefaultProgrammer(orders, org, ttNone).toString());
        // 事务类型：按ID集合、按条件取单一
        ITransactionTypeSDKService tts = MpdmInitializer.iTransactionTypeSDKService;
        assertEquals(new HashSet<>(Arrays.asList(tt, ttNone)), tts.getDataCacheBySet(new HashSet<>(Arrays.asList(tt, ttNone))).keySet());
        assertEquals(tt, tts.getSingleDataCacheByQFilter(new QFilter("planner", "=", 41L).and("id", "=", tt).toArray()).getPkValue());
    }
}
