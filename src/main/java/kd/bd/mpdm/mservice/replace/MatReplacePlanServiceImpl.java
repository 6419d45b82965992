package kd.bd.mpdm.mservice.replace;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料替换方案：按物料查方案，查找、校验并设置/清除BOM分录（pdm_mftbom.entry）上的替换方案
 */
public class MatReplacePlanServiceImpl {

    private static final String REPLACEPLAN = "mpdm_replaceplan";
    private static final String BOM = "pdm_mftbom";

    /** 组织、业务类型下分录含任一物料的可用替换方案ID */
    public Set<Long> getReplacePlanIdByMat(Long orgId, JSONArray dataJs, String bizType) {
        Set<Long> materials = new HashSet<>();
        for (int i = 0; dataJs != null && i < dataJs.size(); i++) {
            materials.add(dataJs.getLong(i));
        }
        QFilter filter = new QFilter("createorg", QCP.equals, orgId).and(new QFilter("biztype", QCP.equals, bizType))
                .and(new QFilter("enable", QCP.equals, "1")).and(new QFilter("entryentity.material", QCP.in, materials));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REPLACEPLAN, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 受替换方案影响的BOM分录：BOM ID -> 分录ID；isOnlyGetStore 时只取已记录该方案的分录
     */
    public Map<String, Set<Long>> getEffectEntryIdSetByFilter(Long joinMidType, QFilter filchangedestQFilter,
                                                              Long matReplacePlanId, boolean isOnlyGetStore, String bizType) {
        Map<String, Set<Long>> result = new HashMap<>();
        Set<Long> materials = getPlanMaterials(matReplacePlanId, null, bizType);
        if (materials == null) {
            return result;
        }
        QFilter filter = isOnlyGetStore ? new QFilter("entry.replaceplan", QCP.equals, matReplacePlanId)
                : new QFilter("entry.material", QCP.in, materials);
        for (DynamicObject row : QueryServiceHelper.query(BOM, "id, entry.id", new QFilter[]{filchangedestQFilter, filter})) {
            result.computeIfAbsent(row.getString("id"), k -> new HashSet<>()).add(row.getLong("entry.id"));
        }
        return result;
    }

    /** 给定BOM分录是否都与替换方案匹配（分录物料都是方案的被替换物料） */
    public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryIdSet, String bizType) {
        Set<Long> materials = getPlanMaterials(replacePlanId, null, bizType);
        if (materials == null || bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("entry.id", QCP.in, bomEntryIdSet).and(new QFilter("entry.material", QCP.in, materials));
        Set<Long> matched = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(BOM, "entry.id", filter.toArray())) {
            matched.add(row.getLong("entry.id"));
        }
        return matched.size() == bomEntryIdSet.size();
    }

    /**
     * 自动设置（isReplace）或清除BOM分录的替换方案
     *
     * @return 空串或错误信息
     */
    public String autoReplaceBomData(Long orgId, Long matReplaceId, QFilter bomQFilter, boolean isReplace) {
        try {
            Set<Long> materials = getPlanMaterials(matReplaceId, orgId, null);
            if (materials == null) {
                return ResManager.loadKDString("替换方案不存在。", "MatReplacePlanServiceImpl_0", "mmc-mpdm-mservice");
            }
            Map<String, Set<Long>> effect = getEffectEntryIdSetByFilter(null, bomQFilter, matReplaceId, !isReplace, null);
            List<Object> bomIds = new ArrayList<>();
            Set<Long> entryIds = new HashSet<>();
            for (Map.Entry<String, Set<Long>> entry : effect.entrySet()) {
                bomIds.add(Long.valueOf(entry.getKey()));
                entryIds.addAll(entry.getValue());
            }
            DynamicObject[] boms = BusinessDataServiceHelper.load(BOM, "id", new QFilter("id", QCP.in, bomIds).toArray());
            for (DynamicObject bom : boms) {
                for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                    if (entryIds.contains(row.getLong("id"))) {
                        row.set("replaceplan", isReplace ? matReplaceId : null);
                    }
                }
            }
            SaveServiceHelper.save(boms);
            return "";
        } catch (RuntimeException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** 方案的被替换物料；方案不存在（或组织、业务类型不符）时为null */
    private static Set<Long> getPlanMaterials(Long planId, Long orgId, String bizType) {
        if (planId == null) {
            return null;
        }
        QFilter filter = new QFilter("id", QCP.equals, planId);
        if (orgId != null) {
            filter.and(new QFilter("createorg", QCP.equals, orgId));
        }
        if (bizType != null && !bizType.isEmpty()) {
            filter.and(new QFilter("biztype", QCP.equals, bizType));
        }
        DynamicObject[] plans = BusinessDataServiceHelper.load(REPLACEPLAN, "entryentity.material", filter.toArray());
        if (plans.length == 0) {
            return null;
        }
        Set<Long> materials = new HashSet<>();
        for (DynamicObject row : plans[0].getDynamicObjectCollection("entryentity")) {
            materials.add(row.getLong("material"));
        }
        return materials;
    }
}
