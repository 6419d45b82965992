package kd.sdk.mmc.mpdm;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * MMC-物料替换方案SDK
 */
public interface IMatReplacePlanSDKService {

    /** 按物料获取替换方案ID */
    Set<Long> getReplacePlanIdByMat(Long orgId, JSONArray dataJs, String bizType);

    /** 按条件获取受替换方案影响的分录ID */
    Map<String, Set<Long>> getEffectEntryIdSetByFilter(Long joinMidType, QFilter filchangedestQFilter, Long matReplacePlanId, boolean isOnlyGetStore, String bizType);

    /** 校验BOM分录是否与替换方案匹配 */
    boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryIdSet, String bizType);

    /** 自动设置或清除BOM替换方案 */
    String autoReplaceBomData(Long orgId, Long matReplaceId, QFilter bomQFilter, boolean isReplace);
}
