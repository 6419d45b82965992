package kd.bd.mpdm.mservice.order;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /**
     * 批量获取默认计划员：事务类型有计划员时优先取之，否则取订单物料（order: id, material）的计划员
     *
     * @return 订单ID -> 计划员ID，取不到的订单不返回
     */
    public Map<Long, Object> getBatchDefaultProgrammer(List<Map<String, Object>> orders, Long org, Long transactptypeid) {
        Map<Long, Object> result = new HashMap<>();
        DynamicObject transactType = TransactionTypeQueryHelper.getDataCacheByID(transactptypeid);
        long typePlanner = transactType == null ? 0L : transactType.getLong("planner");
        Map<Long, Long> matPlanners = new HashMap<>();
        if (typePlanner == 0L && org != null) {
            Set<Long> materials = new HashSet<>();
            for (Map<String, Object> order : orders) {
                if (order.get("material") != null) {
                    materials.add(toLong(order.get("material")));
                }
            }
            QFilter filter = new QFilter("material", QCP.in, materials).and(new QFilter("createorg", QCP.equals, org));
            for (DynamicObject plan : QueryServiceHelper.query("mpdm_materialplan", "material, planner", filter.toArray(), "id")) {
                matPlanners.putIfAbsent(plan.getLong("material"), plan.getLong("planner"));
            }
        }
        for (Map<String, Object> order : orders) {
            Long planner = typePlanner != 0L ? Long.valueOf(typePlanner)
                    : order.get("material") == null ? null : matPlanners.get(toLong(order.get("material")));
            if (planner != null && planner != 0L) {
                result.put(toLong(order.get("id")), planner);
            }
        }
        return result;
    }

    private static DynamicObject getMaterialPlan(Object material, Object org) {
        if (material == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("material", QCP.equals, toLong(material))
                .and(new QFilter("createorg", QCP.equals, toLong(org)));
        DynamicObject[] plans = BusinessDataServiceHelper.load("mpdm_materialplan", "planner, plandept", filter.toArray());
        return plans.length == 0 ? null : plans[0];
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
