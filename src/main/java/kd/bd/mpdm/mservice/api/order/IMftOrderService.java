package kd.bd.mpdm.mservice.api.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 生产工单服务
 */
public interface IMftOrderService {

    /** 按工单分录批量计算备料用量 */
    void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderName);

    /** 工单拆分 */
    JSONObject splitOrder(JSONObject param);

    /** 按工单分录关闭或作废工单 */
    Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIdSet, String orderEntity);

    /** 按工单分录变更工单 */
    Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo,
        String orderEntity);

    /** 获取工单分录新序号 */
    int getOrderEntrySeq(DynamicObjectCollection orderEntry);

    /** 更新工单分录数量 */
    Map<Long, Map<Long, String>> updateOrderEntryQty(String orderEntity, Map<Long, Map<Long, List<BigDecimal>>> orderChangeQtyMap, Map<String, Object> argsMap);

    /** 计算工单可拆分基本数量 */
    Map<Long, BigDecimal> calPomSeparableBaseQty(String orderEntity, Set<Long> orderEntryIds);

    /** 工单数据自动填充 */
    Map<String, Object> processData(List<DynamicObject> orderList, Map<String, Object> argsMap);
}
