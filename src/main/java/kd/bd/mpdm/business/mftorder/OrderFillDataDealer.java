package kd.bd.mpdm.business.mftorder;

import java.util.HashMap;
import java.util.HashSet;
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

    private static final String ENTRY = "treeentryentity";

    /**
     * 填充工单分录：基本数量为空取数量，计划员为空取工单组织下该物料的物料计划信息的计划员
     */
    public void autoFillData(DynamicObject[] orders, Map<String, Object> argsMap) {
        Set<Long> materialIds = new HashSet<>();
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                if (entry.getBigDecimal("baseqty").signum() == 0) {
                    entry.set("baseqty", entry.get("qty"));
                }
                if (entry.get("planner") == null && entry.getLong("material") != 0L) {
                    materialIds.add(entry.getLong("material"));
                    orgIds.add(order.getLong("org"));
                }
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("material", QCP.in, materialIds).and("createorg", QCP.in, orgIds);
        Map<String, DynamicObject> planners = new HashMap<>(materialIds.size());
        for (DynamicObject plan : BusinessDataServiceHelper.load("mpdm_materialplan", "material,createorg,planner",
                filter.toArray())) {
            if (plan.get("planner") != null) {
                planners.put(plan.getLong("material") + "_" + plan.getLong("createorg"), plan.getDynamicObject("planner"));
            }
        }
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                if (entry.get("planner") == null) {
                    entry.set("planner", planners.get(entry.getLong("material") + "_" + order.getLong("org")));
                }
            }
        }
    }
}
