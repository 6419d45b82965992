/*
 * Sets or clears a date field on order entries. doModBookDate loads the orders that contain the
 * entries and changes only those entries, without saving. modBookDate saves them. For the begin
 * book date it also copies each entry's final date to the two related bill types through
 * updateXBillAndSBills. handleUnBeginBookDate is the reverse-start entry point that clears that
 * date everywhere.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单记账日期服务
 */
public class OrderBookDateService {

    private static final String BEGINBOOKDATE = "beginbookdate";

    /**
     * 修改并保存工单分录的记账日期；开工记账日期同时回写组件清单及其变更单
     */
    public static void modBookDate(Set<Long> entryIds, String field, String orderEntity, String opType) {
        DynamicObject[] orders = doModBookDate(entryIds, field, orderEntity, opType);
        // No valid ids or no loaded orders means nothing is saved or written back.
        if (orders.length == 0) {
            return;
        }
        SaveServiceHelper.save(orders);
        if (BEGINBOOKDATE.equals(field)) {
            Set<Long> ids = toLongIds(entryIds);
            Map<Long, Date> bookDates = new HashMap<>(ids.size());
            // Dates are read from the in-memory orders after saving, so a cleared entry maps to
            // null and the related bills are cleared too.
            OrderCommonService.entryMap(orders).forEach((entryId, entry) -> {
                if (ids.contains(entryId)) {
                    bookDates.put(entryId, entry.getDate(field));
                }
            });
            updateXBillAndSBills(orderEntity, ids, bookDates);
        }
    }

    /**
     * 加载含这些分录的工单，仅在这些分录上：反操作（un 开头）清空字段，否则字段为空时置为当天；不保存
     */
    public static DynamicObject[] doModBookDate(Set<Long> entryIds, String field, String orderEntity, String opType) {
        // Ids are normalised to Long first; otherwise contains() would miss Integer or String ids.
        Set<Long> ids = toLongIds(entryIds);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Any opType starting with "un", such as "unbeginwork", clears the field; null or any
        // other opType fills it.
        boolean clear = opType != null && opType.startsWith("un");
        Date today = DateUtils.getShortDate(new Date());
        DynamicObject[] orders = OrderCommonService.loadOrders(orderEntity, ids);
        OrderCommonService.entryMap(orders).forEach((entryId, entry) -> {
            if (!ids.contains(entryId)) {
                return;
            }
            if (clear) {
                entry.set(field, null);
            } else if (entry.get(field) == null) {
                entry.set(field, today);
            }
        });
        return orders;
    }

    /**
     * 反开工：清空开工记账日期（含组件清单及其变更单）
     */
    public static void handleUnBeginBookDate(String orderEntity, Set<Long> entryIds) {
        modBookDate(entryIds, BEGINBOOKDATE, orderEntity, "unbeginwork");
    }

    /**
     * 按工单分录回写组件清单、组件清单变更单表头的开工记账日期（分录 id -> 日期）
     */
    public static void updateXBillAndSBills(String orderEntity, Set<Long> entryIds, Map<Long, Date> bookDates) {
        Set<Long> ids = toLongIds(entryIds);
        if (ids.isEmpty()) {
            return;
        }
        // The bill entity key for each of "stock" and "xstock" is resolved from the order entity,
        // so both related bill types are updated.
        for (String type : new String[]{"stock", "xstock"}) {
            String billKey = ManuSysParameterUtil.getAnotherEntryKey(type, orderEntity);
            DynamicObject[] bills = BusinessDataServiceHelper.load(billKey, "id,orderentryid," + BEGINBOOKDATE,
                    new QFilter("orderentryid", QCP.in, ids).toArray());
            for (DynamicObject bill : bills) {
                // A bill whose order entry has no key in bookDates gets null.
                bill.set(BEGINBOOKDATE, bookDates.get(bill.getLong("orderentryid")));
            }
            // Save only runs when bills were found.
            if (bills.length > 0) {
                SaveServiceHelper.save(bills);
            }
        }
    }

    /** 分录 id 可能来自 JSON 反序列化（Integer、Long 或字符串），统一为 Long */
    private static Set<Long> toLongIds(Collection<?> ids) {
        Set<Long> result = new HashSet<>(16);
        if (ids != null) {
            for (Object id : ids) {
                if (id != null) {
                    // For example, 12 as an Integer or "12" as a string both become 12L.
                    result.add(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()));
                }
            }
        }
        return result;
    }
}
