package kd.sdk.mmc.mpdm;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * MMC-计划口径助手SDK
 */
public interface IPlanScopeHelperSDKService {

    /** 批量获取物料默认供应商 */
    Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> fromMap);

    /** 获取物料入库仓库信息 */
    Map<Long, Map<String, Object>> getMaterialInwareInfo(Long mftorgid, Long entrustmftorgid, Set<Long> fromIds);
}
