/*
 * Implements the order service interface by delegating each call to business helpers. Use-quantity
 * calculation goes to StockCulUtils, splitting to OrderSpliteService, and entry sequence to
 * MftorderChangeLogUtils. Close or invalidate, change, quantity update and separable-quantity
 * calculation each go to a new OrderCommonService, and auto-fill goes to OrderFillDataDealer. The
 * class holds no state except its logger. Only processData adds its own logic: it wraps the fill
 * result in a response-code map.
 */
package kd.bd.mpdm.mservice.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftorderChangeLogUtils;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.OrderFillDataDealer;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bd.mpdm.mservice.api.order.IMftOrderService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MftOrderServiceImpl implements IMftOrderService {

    private static final Log logger = LogFactory.getLog(MftOrderServiceImpl.class);

    /**
     * 根据工单单据体id，批量计算工单用料数量。
     */
    @Override
    public void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderName) {
        StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, orderName);
    }

    @Override
    public JSONObject splitOrder(JSONObject param) {
        return OrderSpliteService.splitMftOrderService(param);
    }

    @Override
    public Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIdSet, String orderEntity) {
        logger.info(String.format("start invoke closeOrInvalidOrder:orderEntity:%s", orderEntity));
        // A new OrderCommonService is created for each call, so nothing is shared between calls or
        // threads through this class.
        OrderCommonService orderCommonService = new OrderCommonService();
        Map<Long, Map<String, Object>> result = orderCommonService.closeOrInvalidOrderByOrderEntryId(orderEntryIdSet, orderEntity);
        logger.info("closeOrInvalidOrder end。");
        return result;
    }
    
    @Override
    public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo,
        String orderEntity) {
        // The isInfoEnabled guard avoids building the formatted string when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info(String.format("start invoke xOrderByOrderEntryIdNew:orderEntity:%s", orderEntity));
        }
        OrderCommonService orderCommonService = new OrderCommonService();
        return orderCommonService.xOrderByOrderEntryIdNew(orderEntryIdAndChangeInfo, orderEntity);
    }

    /**
     * The entry sequence comes from MftorderChangeLogUtils.getOrderSeq applied to the given entry
     * collection.
     */
    @Override
    public int getOrderEntrySeq(DynamicObjectCollection orderEntry) {
        return MftorderChangeLogUtils.getOrderSeq(orderEntry);
    }


    /**
     * 更新工单分录数量。
     *
     * @param orderChangeQtyMap key orderEntryId
     */
    @Override
    public Map<Long, Map<Long, String>> updateOrderEntryQty(String orderEntity, Map<Long, Map<Long, List<BigDecimal>>> orderChangeQtyMap, Map<String, Object> argsMap) {
        OrderCommonService orderCommonService = new OrderCommonService();
        return orderCommonService.updateOrderEntryQty(orderEntity, orderChangeQtyMap, argsMap);
    }

    /**
     * This delegates to calSeparableBaseQty, whose name differs from the interface method.
     */
    @Override
    public Map<Long, BigDecimal> calPomSeparableBaseQty(String orderEntity, Set<Long> orderEntryIds) {
        OrderCommonService orderCommonService = new OrderCommonService();
        return orderCommonService.calSeparableBaseQty(orderEntity, orderEntryIds);
    }

    @Override
    public Map<String,Object> processData(List<DynamicObject> orderList, Map<String,Object> argsMap) {
        // The defaults "200" and "success" stay in place unless a non-business exception is caught
        // below.
        Map<String,Object> resultMap = new HashMap<>(16);
        resultMap.put("responseCode","200");
        resultMap.put("responseMsg","success");
        try {
            OrderFillDataDealer orderFillDataDealer = new OrderFillDataDealer();
            // The list is converted to an array for autoFillData. The same list object is then
            // returned under "orderList", and that key is present only when filling completes
            // without an exception.
            orderFillDataDealer.autoFillData(orderList.toArray(new DynamicObject[0]),argsMap);
            resultMap.put("orderList",orderList);
        }  catch (Exception e) {
            // KDBizException is rethrown so business errors reach the caller. Any other exception
            // becomes code "500" with its message. For example, a NullPointerException gives
            // responseCode "500", its message (possibly null) as responseMsg, and no orderList
            // key.
            if(e instanceof  KDBizException){
                throw e;
            }
            resultMap.put("responseCode","500");
            resultMap.put("responseMsg",e.getMessage());
        }
        return resultMap;
    }

}
