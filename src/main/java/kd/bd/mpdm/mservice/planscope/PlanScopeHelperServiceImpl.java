/*
 * Reads the default supplier, supply organization and inbound warehouse from material plan
 * records. Lookups are batched: one query covers all materials and organizations, results are
 * keyed by material and organization, and each request is then answered from that map. When
 * several plans share a key, the one with the lowest id wins.
 */
package kd.bd.mpdm.mservice.planscope;

import java.util.Collections;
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

    /** 批量获取物料默认供应商：key -> [物料, 组织] 得 key -> {supplier, supplyorg}，无计划信息的key不返回 */
    public Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> fromMap) {
        // Materials and organizations are gathered separately, so the query returns every material
        // and organization combination. The exact pairs are matched afterwards by key.
        Set<Long> materials = new HashSet<>();
        Set<Long> orgs = new HashSet<>();
        for (List<Object> matOrg : fromMap.values()) {
            materials.add(toLong(matOrg.get(0)));
            orgs.add(toLong(matOrg.get(1)));
        }
        Map<String, Map<String, Long>> infos = new HashMap<>();
        for (DynamicObject plan : queryPlans("material, createorg, supplier, supplyorg", materials, orgs)) {
            Map<String, Long> info = new HashMap<>();
            info.put("supplier", plan.getLong("supplier"));
            info.put("supplyorg", plan.getLong("supplyorg"));
            // Rows arrive ordered by id, so putIfAbsent keeps the plan with the lowest id for each
            // "material_org" key, for example "1001_2001".
            infos.putIfAbsent(plan.getLong("material") + "_" + plan.getLong("createorg"), info);
        }
        Map<String, Map<String, Long>> result = new HashMap<>();
        fromMap.forEach((key, matOrg) -> {
            // A request key whose pair has no plan is left out, rather than mapped to null.
            Map<String, Long> info = infos.get(toLong(matOrg.get(0)) + "_" + toLong(matOrg.get(1)));
            if (info != null) {
                result.put(key, info);
            }
        });
        return result;
    }

    /** 获取物料入库仓库信息（物料 -> {inwarehouse}）：有受托生产组织时取其计划信息，否则取生产组织的 */
    public Map<Long, Map<String, Object>> getMaterialInwareInfo(Long mftorgid, Long entrustmftorgid, Set<Long> fromIds) {
        // A null or zero entrusted organization falls back to the manufacturing organization.
        Long orgId = entrustmftorgid != null && entrustmftorgid != 0L ? entrustmftorgid : mftorgid;
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject plan : queryPlans("material, inwarehouse", fromIds, Collections.singleton(orgId))) {
            // Keyed by material only, since there is a single organization, and the lowest-id plan
            // is kept.
            result.putIfAbsent(plan.getLong("material"), Collections.singletonMap("inwarehouse", plan.getLong("inwarehouse")));
        }
        return result;
    }

    private static List<DynamicObject> queryPlans(String fields, Set<Long> materials, Set<Long> orgs) {
        QFilter filter = new QFilter("material", QCP.in, materials).and(new QFilter("createorg", QCP.in, orgs));
        // Sorting by id makes the lowest-id-first choice above repeatable.
        return QueryServiceHelper.query("mpdm_materialplan", fields, filter.toArray(), "id");
    }

    private static long toLong(Object value) {
        // Reference objects are reduced to their primary key, and any other value is parsed from
        // its string form.
        return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : Long.parseLong(value.toString());
    }
}
