/*
 * Looks up material replacement plans (mpdm_replaceplan) and applies them to the entry rows of
 * manufacturing BOMs (pdm_mftbom). Every public method relies on getPlanMaterials, which returns
 * the materials a plan replaces, or null when no plan row matches the filter, and treats that null
 * as "plan not found". getEffectEntryIdSetByFilter picks affected BOM entries in one of two ways:
 * by material, or by the plan id already stored on the entry. autoReplaceBomData uses it to load
 * those BOMs, set or clear each chosen entry's replaceplan, and save them in one call. Failures
 * are returned as message strings and never thrown.
 */
package kd.bd.mpdm.mservice.replace;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料替换方案：按物料查方案，查找、校验并设置/清除BOM分录上的替换方案
 */
public class MatReplacePlanServiceImpl {

    /**
     * Entity numbers used by every query. On the BOM, the entry collection is "entry" and holds
     * the material and replaceplan fields.
     */
    private static final String REPLACEPLAN = "mpdm_replaceplan";
    private static final String BOM = "pdm_mftbom";

    /** 组织、业务类型下分录含任一物料的可用替换方案ID */
    public Set<Long> getReplacePlanIdByMat(Long orgId, JSONArray dataJs, String bizType) {
        // All four conditions must hold. The material condition on entryentity matches a plan when
        // any one of its entry rows holds one of the given materials.
        QFilter filter = new QFilter("createorg", QCP.equals, orgId).and(new QFilter("biztype", QCP.equals, bizType))
                .and(new QFilter("enable", QCP.equals, "1")).and(new QFilter("entryentity.material", QCP.in, dataJs));
        // The query can return a plan once for each matching entry row, so the set keeps each id
        // only once.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REPLACEPLAN, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 受替换方案影响的BOM分录：BOM ID -> 分录ID；isOnlyGetStore 时只取已记录该方案的分录 */
    public Map<String, Set<Long>> getEffectEntryIdSetByFilter(Long joinMidType, QFilter filchangedestQFilter,
                                                              Long matReplacePlanId, boolean isOnlyGetStore, String bizType) {
        Map<String, Set<Long>> result = new HashMap<>();
        // No org check is done here, only the optional business type. A null result means the plan
        // is missing, and the caller gets an empty map.
        Set<Long> materials = getPlanMaterials(matReplacePlanId, null, bizType);
        if (materials == null) {
            return result;
        }
        // In stored mode only entries that already carry this plan id are picked, which is what
        // clearing needs. Otherwise every entry whose material the plan replaces is a candidate.
        // Either way the caller's filter also applies.
        QFilter filter = isOnlyGetStore ? new QFilter("entry.replaceplan", QCP.equals, matReplacePlanId)
                : new QFilter("entry.material", QCP.in, materials);
        for (DynamicObject row : QueryServiceHelper.query(BOM, "id, entry.id", new QFilter[]{filchangedestQFilter, filter})) {
            // Entries are grouped under their BOM id, kept as a string. For example, rows (B1,e1),
            // (B1,e2), (B2,e3) give {"B1":[e1,e2], "B2":[e3]}.
            result.computeIfAbsent(row.getString("id"), k -> new HashSet<>()).add(row.getLong("entry.id"));
        }
        return result;
    }

    /** 给定BOM分录是否都与替换方案匹配（分录物料都是方案的被替换物料） */
    public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryIdSet, String bizType) {
        Set<Long> materials = getPlanMaterials(replacePlanId, null, bizType);
        QFilter filter = new QFilter("entry.id", QCP.in, bomEntryIdSet).and(new QFilter("entry.material", QCP.in, materials));
        // The BOM query runs only when the plan exists, because && short-circuits. It passes only
        // if every given entry id matches a plan material. For example, 3 ids with 2 matching
        // gives 2 != 3, so false.
        return materials != null && QueryServiceHelper.query(BOM, "entry.id", filter.toArray()).size() == bomEntryIdSet.size();
    }

    /** 自动设置（isReplace）或清除BOM分录的替换方案，返回空串或错误信息 */
    public String autoReplaceBomData(Long orgId, Long matReplaceId, QFilter bomQFilter, boolean isReplace) {
        try {
            // Existence is checked within the caller's org but for any business type.
            if (getPlanMaterials(matReplaceId, orgId, null) == null) {
                return ResManager.loadKDString("替换方案不存在。", "MatReplacePlanServiceImpl_0", "mmc-mpdm-mservice");
            }
            // Clearing (isReplace false) passes stored mode, so only entries holding this plan are
            // reset. Setting passes material mode, so every entry with a replaced material gets
            // the plan.
            Map<String, Set<Long>> effect = getEffectEntryIdSetByFilter(null, bomQFilter, matReplaceId, !isReplace, null);
            // Entry ids from all BOMs are merged into one set, since the loop below only needs
            // membership by entry id.
            Set<Long> entryIds = new HashSet<>();
            effect.values().forEach(entryIds::addAll);
            // The map keys are strings, so they are turned back into Long for the id filter.
            DynamicObject[] boms = BusinessDataServiceHelper.load(BOM, "id", new QFilter("id", QCP.in,
                    effect.keySet().stream().map(Long::valueOf).collect(Collectors.toList())).toArray());
            for (DynamicObject bom : boms) {
                for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                    // Entries not in the affected set keep whatever plan they had, even inside a
                    // BOM that changes.
                    if (entryIds.contains(row.getLong("id"))) {
                        row.set("replaceplan", isReplace ? matReplaceId : null);
                    }
                }
            }
            // All loaded BOMs are saved together, including any with no entry changed.
            SaveServiceHelper.save(boms);
            return "";
        } catch (RuntimeException e) {
            // A RuntimeException with no message, such as a bare NullPointerException, falls back
            // to toString so the caller never gets null.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** 方案的被替换物料；方案不存在（或组织、业务类型不符）时为null */
    private static Set<Long> getPlanMaterials(Long planId, Long orgId, String bizType) {
        QFilter filter = new QFilter("id", QCP.equals, planId);
        // A null orgId, or a null or empty bizType, leaves that condition out. This is how callers
        // widen the lookup.
        if (orgId != null) {
            filter.and(new QFilter("createorg", QCP.equals, orgId));
        }
        if (bizType != null && !bizType.isEmpty()) {
            filter.and(new QFilter("biztype", QCP.equals, bizType));
        }
        Set<Long> materials = new HashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(REPLACEPLAN, "entryentity.material", filter.toArray());
        // Each plan entry row yields one material, and repeated materials collapse in the set.
        rows.forEach(row -> materials.add(row.getLong("entryentity.material")));
        // Null and an empty set mean different things: null means no row matched, and callers read
        // it as "plan does not exist".
        return rows.isEmpty() ? null : materials;
    }
}
