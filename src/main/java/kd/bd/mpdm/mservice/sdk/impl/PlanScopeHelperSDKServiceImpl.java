/*
 * Adapts the plan scope helper for SDK callers. Each method creates a PlanScopeHelperServiceImpl
 * and returns its result for the same arguments, so handling of empty or null input is decided by
 * that service.
 */
package kd.bd.mpdm.mservice.sdk.impl;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.mservice.planscope.PlanScopeHelperServiceImpl;
import kd.sdk.mmc.mpdm.IPlanScopeHelperSDKService;

/**
 * MMC-计划口径助手SDK实现
 */
public class PlanScopeHelperSDKServiceImpl implements IPlanScopeHelperSDKService {

    /**
     * 批量获取物料默认供应商
     */
    @Override
    public Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> fromMap) {
        // The whole fromMap is handed over in one call, so the batch lookup runs in the service,
        // not here.
        PlanScopeHelperServiceImpl planScopeService = new PlanScopeHelperServiceImpl();
        return planScopeService.getBatchDefSupplierInfoConsiderInterAssist(fromMap);
    }

    /**
     * @see IPlanScopeHelperSDKService#getMaterialInwareInfo(Long, Long, Set)
     */
    @Override
    public Map<Long, Map<String, Object>> getMaterialInwareInfo(Long mftorgid, Long entrustmftorgid, Set<Long> fromIds) {
        PlanScopeHelperServiceImpl planScopeService = new PlanScopeHelperServiceImpl();
        // Both org ids and the id set go through unchanged, and the returned map is keyed by the
        // Long ids the service chooses.
        return planScopeService.getMaterialInwareInfo(mftorgid, entrustmftorgid, fromIds);
    }


}
