/*
 * Fills blank order entry fields before further processing. Base quantity falls back to quantity.
 * Entries without a planner collect a material_org key, and one load of material plans for those
 * materials supplies the planner for each key. That planner is set on the waiting entries.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单数据自动填充
 */
public class OrderFillDataDealer {

    /** 基本数量为空取数量，计划员为空取工单组织下物料计划的计划员 */
    public void autoFillData(DynamicObject[] orders, Map<String, Object> argsMap) {
        Set<Long> materialIds = new HashSet<>();
        // Keyed by object identity, so two entries that compare equal still each get their
        // planner.
        Map<DynamicObject, String> noPlanner = new IdentityHashMap<>();
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(OrderCommonService.ENTRY)) {
                // A zero base quantity counts as blank and takes the entry's qty.
                if (entry.getBigDecimal("baseqty").signum() == 0) {
                    entry.set("baseqty", entry.get("qty"));
                }
                if (entry.get("planner") == null) {
                    materialIds.add(entry.getLong("material"));
                    noPlanner.put(entry, entry.getLong("material") + "_" + order.getLong("org"));
                }
            }
        }
        Map<String, DynamicObject> planners = new HashMap<>(16);
        for (DynamicObject plan : BusinessDataServiceHelper.load("mpdm_materialplan", "material,createorg,planner",
                new QFilter("material", QCP.in, materialIds).toArray())) {
            // Plans are loaded for all orgs and keyed by material_createorg. If several plans
            // share a key, the last one loaded wins.
            planners.put(plan.getLong("material") + "_" + plan.getLong("createorg"), plan.getDynamicObject("planner"));
        }
        // An entry whose key has no plan gets null as planner.
        noPlanner.forEach((entry, key) -> entry.set("planner", planners.get(key)));
    }
}
