/*
 * Exposes four material replacement plan operations to SDK callers by forwarding each call, with
 * its arguments unchanged, to a new MatReplacePlanServiceImpl built for that call. No state is
 * kept between calls, and every result, including what happens on null or empty input, comes from
 * that service.
 */
package kd.bd.mpdm.mservice.sdk.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.mservice.replace.MatReplacePlanServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.sdk.mmc.mpdm.IMatReplacePlanSDKService;

/**
 * MMC-物料替换方案SDK实现
 */
public class MatReplacePlanSDKServiceImpl implements IMatReplacePlanSDKService {
    @Override
    public Set<Long> getReplacePlanIdByMat(Long orgId, JSONArray dataJs, String bizType) {
        // A fresh service instance is created per call, so concurrent callers share no object
        // through this class.
        MatReplacePlanServiceImpl matReplaceService = new MatReplacePlanServiceImpl();
        return matReplaceService.getReplacePlanIdByMat(orgId, dataJs, bizType);
    }

    @Override
    public Map<String, Set<Long>> getEffectEntryIdSetByFilter(Long joinMidType, QFilter filchangedestQFilter, Long matReplacePlanId, boolean isOnlyGetStore, String bizType) {
        MatReplacePlanServiceImpl matReplaceService = new MatReplacePlanServiceImpl();
        // The filter, the plan id and the isOnlyGetStore flag pass through untouched, and the
        // returned map of keys to id sets is handed back as the service built it.
        return matReplaceService.getEffectEntryIdSetByFilter(joinMidType, filchangedestQFilter, matReplacePlanId, isOnlyGetStore, bizType);
    }

    @Override
    public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryIdSet, String bizType) {
        MatReplacePlanServiceImpl matReplacePlanService = new MatReplacePlanServiceImpl();
        return matReplacePlanService.checkBomEntryIdMatch(replacePlanId, bomEntryIdSet, bizType);
    }

    @Override
    public String autoReplaceBomData(Long orgId, Long matReplaceId, QFilter bomQFilter, boolean isReplace) {
        MatReplacePlanServiceImpl matReplaceService = new MatReplacePlanServiceImpl();
        // The returned String is passed on without parsing, so callers read the same text the
        // service produces for the isReplace flag they sent.
        return matReplaceService.autoReplaceBomData(orgId, matReplaceId, bomQFilter, isReplace);
    }

}
