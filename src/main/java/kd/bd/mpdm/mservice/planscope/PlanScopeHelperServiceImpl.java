package kd.bd.mpdm.mservice.planscope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划口径助手：从物料计划信息取默认供应商、供货组织与入库仓库
 */
public class PlanScopeHelperServiceImpl {

    private static final String MATERIALPLAN = "mpdm_materialplan";

    /**
     * 批量获取物料默认供应商
     *
     * @param fromMap key -> [物料, 组织]
     * @return key -> {supplier, supplyorg}，无计划信息的key不返回
     */
    public Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> fromMap) {
        Map<String, Map<String, Long>> result = new HashMap<>();
        if (fromMap == null || fromMap.isEmpty()) {
            return result;
        }
        Set<Long> materials = new HashSet<>();
        Set<Long> orgs = new HashSet<>();
        for (List<Object> matOrg : fromMap.values()) {
            if (matOrg != null && matOrg.size() >= 2) {
                materials.add(toLong(matOrg.get(0)));
                orgs.add(toLong(matOrg.get(1)));
            }
        }
        Map<String, DynamicObject> plans = new HashMap<>();
        for (DynamicObject plan : queryPlans("material, createorg, supplier, supplyorg", materials, orgs)) {
            plans.putIfAbsent(plan.getLong("material") + "_" + plan.getLong("createorg"), plan);
        }
        for (Map.Entry<String, LinkedList<Object>> entry : fromMap.entrySet()) {
            List<Object> matOrg = entry.getValue();
            DynamicObject plan = matOrg == null || matOrg.size() < 2 ? null
                    : plans.get(toLong(matOrg.get(0)) + "_" + toLong(matOrg.get(1)));
            if (plan != null) {
                Map<String, Long> info = new HashMap<>();
                info.put("supplier", plan.getLong("supplier"));
                info.put("supplyorg", plan.getLong("supplyorg"));
                result.put(entry.getKey(), info);
            }
        }
        return result;
    }

    /**
     * 获取物料入库仓库信息：有受托生产组织时取其计划信息，否则取生产组织的
     *
     * @return 物料 -> {inwarehouse}，无计划信息的物料不返回
     */
    public Map<Long, Map<String, Object>> getMaterialInwareInfo(Long mftorgid, Long entrustmftorgid, Set<Long> fromIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        Long orgId = entrustmftorgid != null && entrustmftorgid != 0L ? entrustmftorgid : mftorgid;
        if (orgId == null || fromIds == null || fromIds.isEmpty()) {
            return result;
        }
        Set<Long> orgs = new HashSet<>();
        orgs.add(orgId);
        for (DynamicObject plan : queryPlans("material, inwarehouse", fromIds, orgs)) {
            Map<String, Object> info = new HashMap<>();
            info.put("inwarehouse", plan.getLong("inwarehouse"));
            result.putIfAbsent(plan.getLong("material"), info);
        }
        return result;
    }

    private static List<DynamicObject> queryPlans(String fields, Set<Long> materials, Set<Long> orgs) {
        QFilter filter = new QFilter("material", QCP.in, materials).and(new QFilter("createorg", QCP.in, orgs));
        return QueryServiceHelper.query(MATERIALPLAN, fields, filter.toArray(), "id");
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }
}
