/*
 * Supplies default planner and planning department from the material plan record of a material in
 * an organization. The batch variant lets a planner set on the transaction type override every
 * order's material plan.
 */
package kd.bd.mpdm.mservice.order;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 默认计划员、计划部门：取物料在组织下的物料计划信息
 */
public class ProgrammeServiceImpl {

    /** 获取默认计划员（map: material, org），无计划信息时为null */
    public DynamicObject getDefaultProgrammer(Map<String, Object> map) {
        DynamicObject plan = getMaterialPlan(map.get("material"), map.get("org"));
        return plan == null ? null : plan.getDynamicObject("planner");
    }

    /** 获取默认计划部门（map: material, org），无计划信息时为null */
    public DynamicObject getDefaultDept(Map<String, Object> map) {
        DynamicObject plan = getMaterialPlan(map.get("material"), map.get("org"));
        return plan == null ? null : plan.getDynamicObject("plandept");
    }

    /** 批量获取默认计划员（订单ID -> 计划员ID）：事务类型有计划员时优先取之，否则取订单物料的计划员 */
    public Map<Long, Object> getBatchDefaultProgrammer(List<Map<String, Object>> orders, Long org, Long transactptypeid) {
        DynamicObject transactType = TransactionTypeQueryHelper.getDataCacheByID(transactptypeid);
        long typePlanner = transactType == null ? 0L : transactType.getLong("planner");
        Map<Long, Object> result = new HashMap<>();
        for (Map<String, Object> order : orders) {
            // When the transaction type has a planner, no material plan is queried, and every
            // order gets the type's planner.
            DynamicObject plan = typePlanner != 0L ? null : getMaterialPlan(order.get("material"), org);
            long planner = plan == null ? typePlanner : plan.getLong("planner");
            if (planner != 0L) {
                // Order ids are parsed from their string form, so both Integer and Long ids give a
                // Long key.
                result.put(Long.valueOf(order.get("id").toString()), planner);
            }
        }
        return result;
    }

    private static DynamicObject getMaterialPlan(Object material, Object org) {
        QFilter filter = new QFilter("material", QCP.equals, material).and(new QFilter("createorg", QCP.equals, org));
        DynamicObject[] plans = BusinessDataServiceHelper.load("mpdm_materialplan", "planner, plandept", filter.toArray());
        // No order is specified, so when several plans match, whichever row the load returns first
        // is used.
        return plans.length == 0 ? null : plans[0];
    }
}
