/*
 * Splits one order entry into two inside the same order. It checks the requested base quantity
 * against the separable base quantity and copies the entry into a new sibling. The quantities are
 * divided in proportion and the order is saved. It returns the shared success/message map plus the
 * new entry id.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单拆分服务
 */
public class OrderSpliteService {

    /** 把分录的 splitqty 基本数量拆到新分录 */
    public static JSONObject splitMftOrderService(JSONObject param) {
        Long entryId = param.getLong("entryid");
        BigDecimal splitQty = param.getBigDecimal("splitqty");
        DynamicObject[] orders = OrderCommonService.loadOrders(param.getString("entity"), Collections.singleton(entryId));
        DynamicObject source = OrderCommonService.entryMap(orders).get(entryId);
        // A missing entry has 0 separable, so every request fails the check below.
        BigDecimal separable = source == null ? BigDecimal.ZERO : OrderCommonService.separableBaseQty(source);
        if (splitQty.signum() <= 0 || splitQty.compareTo(separable) > 0) {
            return new JSONObject(OrderCommonService.info(String.format(ResManager.loadKDString(
                    "拆分数量须大于 0 且不超过可拆分数量 %s。", "OrderSpliteService_1", "mmc-mpdm-business"),
                    separable.stripTrailingZeros().toPlainString())));
        }
        BigDecimal baseQty = source.getBigDecimal("baseqty");
        BigDecimal qty = source.getBigDecimal("qty");
        // Qty follows the base qty split in proportion: qty 10, base 20, split 5 gives 10 × 5 / 20
        // = 2.5, rounded half-up to 10 decimals.
        BigDecimal splitUnitQty = qty.multiply(splitQty).divide(baseQty, 10, RoundingMode.HALF_UP);
        DynamicObjectCollection entries = source.getParent().getDynamicObjectCollection(OrderCommonService.ENTRY);
        int seq = MftorderChangeLogUtils.getOrderSeq(entries);
        DynamicObject target = entries.addNew();
        MpdmDyObjUtils.copyFields(source, target);
        long newEntryId = ID.genLongId();
        target.set("id", newEntryId);
        target.set("seq", seq);
        // The new entry records the source entry as its parent and starts with no reported
        // quantity.
        target.set("pid", source.get("id"));
        target.set("qty", splitUnitQty);
        target.set("baseqty", splitQty);
        target.set("rptbaseqty", BigDecimal.ZERO);
        // Continuing the example, the source keeps qty 7.5 and base 15, so the two totals still
        // match the original 10 and 20.
        source.set("qty", qty.subtract(splitUnitQty));
        source.set("baseqty", baseQty.subtract(splitQty));
        SaveServiceHelper.save(orders);
        JSONObject result = new JSONObject(OrderCommonService.info(null));
        result.put("newentryid", newEntryId);
        return result;
    }
}
