package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单拆分服务
 */
public class OrderSpliteService {

    /**
     * 把分录的部分可拆分基本数量拆到新分录（父分录为被拆分录，序号取下一个），原分录相应减少。
     *
     * @param param entity 工单实体，entryid 被拆分录 id，splitqty 拆分基本数量
     * @return success、message、newentryid
     */
    public static JSONObject splitMftOrderService(JSONObject param) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        Long entryId = param.getLong("entryid");
        BigDecimal splitQty = param.getBigDecimal("splitqty");
        DynamicObject[] orders = entryId == null ? new DynamicObject[0]
                : OrderCommonService.loadOrders(param.getString("entity"), Collections.singleton(entryId));
        DynamicObject source = OrderCommonService.entryMap(orders).get(entryId);
        if (source == null) {
            result.put("message", ResManager.loadKDString("工单分录不存在。", "OrderSpliteService_0", "mmc-mpdm-business"));
            return result;
        }
        BigDecimal separable = OrderCommonService.separableBaseQty(source);
        if (splitQty == null || splitQty.signum() <= 0 || splitQty.compareTo(separable) > 0) {
            result.put("message", String.format(ResManager.loadKDString("拆分数量须大于 0 且不超过可拆分数量 %s。",
                    "OrderSpliteService_1", "mmc-mpdm-business"), separable.stripTrailingZeros().toPlainString()));
            return result;
        }
        BigDecimal baseQty = source.getBigDecimal("baseqty");
        BigDecimal qty = source.getBigDecimal("qty");
        // 数量按基本数量的比例拆出
        BigDecimal splitUnitQty = qty.multiply(splitQty).divide(baseQty, 10, RoundingMode.HALF_UP);
        DynamicObjectCollection entries = source.getParent().getDynamicObjectCollection(OrderCommonService.ENTRY);
        int seq = MftorderChangeLogUtils.getOrderSeq(entries);
        DynamicObject target = entries.addNew();
        for (EntityProperty prop : ((EntityType) entries.getDynamicObjectType()).getProperties().values()) {
            target.set(prop.getName(), source.get(prop.getName()));
        }
        long newEntryId = ID.genLongId();
        target.set("id", newEntryId);
        target.set("seq", seq);
        target.set("pid", source.get("id"));
        target.set("qty", splitUnitQty);
        target.set("baseqty", splitQty);
        if (target.containsProperty("rptbaseqty")) {
            target.set("rptbaseqty", BigDecimal.ZERO);
        }
        source.set("qty", qty.subtract(splitUnitQty));
        source.set("baseqty", baseQty.subtract(splitQty));
        SaveServiceHelper.save(orders);
        result.put("success", true);
        result.put("message", "");
        result.put("newentryid", newEntryId);
        return result;
    }
}
