/*
 * Runs as an eventual-consistency step that moves the accumulated production booking start date of
 * manufacturing order entries earlier to match the production reports it is given. execute loads
 * the reports and passes them to updateOrderBeginDate. That method collects order entry ids from
 * report rows of material type C and tries a distributed lock per entry. It then loads only the
 * orders with a locked entry and lowers each entry's start date when a report's booking date
 * precedes it. Changed orders are saved together, the changed entry ids and dates are passed to
 * OrderBookDateService.updateXBillAndSBills, and every created lock is released at the end.
 */
package kd.bd.mpdm.mservice.dtx;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.mftreport.ReportValidatorUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MmcLockHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 工单累计生产记账开始日期回写服务
 */
public class ReportOrderBookDateServiceImpl extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(OrderBookDateService.class);

    /**
     * Returns null on every path; work happens only when param is non-null, ids is non-null, and
     * both entityName and the order entity key derived from it are non-empty.
     */
    @Override
    @SuppressWarnings("Duplicates")
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            String orderKey = ReportValidatorUtils.getOrderKeyByReportKey(entityName);
            if (ids != null && StringUtils.isNotEmpty(entityName) && StringUtils.isNotEmpty(orderKey)) {
                DynamicObject[] orderReports = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                updateOrderBeginDate(orderReports, orderKey);
            }
        }
        return null;
    }

    /**
     * @Description: 更新汇报单关联工单的累计生产记账开始日期
     */
    private void updateOrderBeginDate(DynamicObject[] dObjects, String orderKey) {
        // orderEntryids collects the entry ids to lock; orderBills maps a bill number to its
        // loaded order, which is how report rows find their order further down.
        Set<Long> orderEntryids = new HashSet<>(16);
        Map<String, DynamicObject> orderBills = new HashMap<>(16);
        //物料类型为C的行关联的工单分录ID
        for (DynamicObject reportBill : dObjects) {
            DynamicObjectCollection sumentrys = reportBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                String matertype = sumentry.getString("matertype");
                if (StringUtils.equals("C", matertype)) {
                    // The manufactureentryid reference's primary key wins, then the mftentryid
                    // text parsed as a long; a row with neither adds 0 to the set.
                    Long mftentryid = 0L;
                    if (sumentry.get("manufactureentryid") != null) {
                        mftentryid = (Long) sumentry.getDynamicObject("manufactureentryid").getPkValue();
                    } else if (StringUtils.isNotEmpty(sumentry.getString("mftentryid"))) {
                        mftentryid = Long.parseLong(sumentry.getString("mftentryid"));
                    }
                    orderEntryids.add(mftentryid);
                }
            }
        }
        //获取工单分录的锁
        Set<String> lockKeys = new HashSet<>(orderEntryids.size());
        for (Long orderentryid : orderEntryids) {
            // Each key is updateorderdbookdate/<entryid>, e.g. updateorderdbookdate/123; after
            // locking, the part after the slash is parsed back, giving 123.
            lockKeys.add("updateorderdbookdate" + "/" + orderentryid.toString());
        }
        Map<String, DLock> dLocks = MmcLockHelper.createDLocks(lockKeys, false);
        try {
            // Only locks that tryDLocks (called with 100L) returns as acquired are used, so
            // entries locked by another run are left out of this one.
            Map<String, DLock> successdLocks = MmcLockHelper.tryDLocks(dLocks, 100L);
            //获取锁的工单分录
            if (successdLocks == null || successdLocks.isEmpty()) {
                // Nothing is loaded or saved here, but the finally block still releases the
                // created locks.
                return;
            }
            Set<Long> updateorderEntryids = new HashSet<>(successdLocks.size());
            for (String successdLock : successdLocks.keySet()) {
                String[] split = successdLock.split("/");
                updateorderEntryids.add(Long.parseLong(split[1]));
            }
            if (updateorderEntryids.size() > 0) {
                QFilter filters = new QFilter("treeentryentity.id", "in", updateorderEntryids);
                // Loads every order that has a locked entry, with only the fields from
                // getOrderSelecors; orders are indexed by billno because report rows name their
                // order by bill number in manufacturenun.
                DynamicObject[] orders = BusinessDataServiceHelper.load(orderKey, getOrderSelecors(), filters.toArray());
                for (DynamicObject order : orders) {
                    orderBills.put(order.getString("billno"), order);
                }
            }
            if (orderBills.size() > 0) {
                Set<DynamicObject> updateData = new HashSet<>(dObjects.length);
                Set<Long> updateEntryids = new HashSet<>(dObjects.length);
                Map<Long, Date> orderEntryIdAndBookDateMap = new HashMap<>(dObjects.length);
                //按工单分录取汇报单中最早的记账日期
                Map<Long, Date> minbookDateMap = getMinBeginBookDateMap(dObjects);
                for (DynamicObject reportBill : dObjects) {
                    DynamicObjectCollection sumentrys = reportBill.getDynamicObjectCollection("sumentry");
                    for (DynamicObject sumentry : sumentrys) {
                        String manufacturenun = sumentry.getString("manufacturenun");
                        DynamicObject orderBill = orderBills.get(manufacturenun);
                        //未加锁成功的工单未加载，跳过
                        if (orderBill == null) {
                            continue;
                        }
                        DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject treeentryentity : treeentryentitys) {
                            Long entryid = treeentryentity.getLong("id");
                            Long pid = treeentryentity.getLong("pid");
                            // An entry is handled when its own id or its parent pid is a locked
                            // entry id, so children of a locked entry are updated too.
                            if (!updateorderEntryids.contains(entryid) && !updateorderEntryids.contains(pid)) {
                                continue;
                            }
                            Date beginbookdate = treeentryentity.getDate("beginbookdate");
                            // Read per entry: an entry's earliest date below must not carry over to the next entry.
                            Date bookdate = reportBill.getDate("bookdate");
                            //工单分录尚无开始日期时，取该分录最早的记账日期
                            if (beginbookdate == null) {
                                Date bookdateMin = minbookDateMap.get(entryid);
                                if (bookdateMin != null) {
                                    bookdate = bookdateMin;
                                }
                            }
                            //如果工单的累计生产记账开始日期为空，或已有记录的累计生产记账日期大于当前单据的日期，则需要更新数据
                            if (beginbookdate == null || beginbookdate.after(bookdate)) {
                                // Edits go to the order objects held in orderBills, so later rows
                                // compare against the already lowered date. Example: an empty
                                // entry referenced by reports on day 10 and day 8 gets day 8 from
                                // the minimum map on the first visit and then stays, as day 8 is
                                // not after either; an entry starting day 12 moves to day 9 for a
                                // day-9 report.
                                treeentryentity.set("beginbookdate", bookdate != null ? DateUtils.getShortDate(bookdate) : bookdate);
                                updateData.add(orderBill);
                                updateEntryids.add(entryid);
                                // The map keeps the report date before DateUtils.getShortDate is
                                // applied; a later, earlier report overwrites the entry's value.
                                orderEntryIdAndBookDateMap.put(entryid, bookdate);
                            }
                        }
                    }
                }
                if (updateData.size() > 0) {
                    SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));
                }
                if (updateEntryids.size() > 0) {
                    logger.info("------工单记账日期update：" + updateEntryids);
                    // Called only after the save, with the order entity key, the changed entry ids
                    // and their dates.
                    OrderBookDateService.updateXBillAndSBills(orderKey, updateEntryids, orderEntryIdAndBookDateMap);
                }
            }
        } finally {
            if (dLocks != null && dLocks.size() > 0) {
                // Releases every lock created above, acquired or not, whether the update finished
                // or threw.
                MmcLockHelper.unDLocks(new ArrayList<>(dLocks.values()));
            }
        }
    }

    /**
     * Maps each order entry id to the earliest header bookdate among the reports referencing it.
     * Ids are resolved as in updateOrderBeginDate, but over rows of any material type, and id 0 is
     * skipped. Example: reports on day 10 and day 8 both referencing entry 123 give 123 mapped to
     * day 8.
     */
    private Map<Long, Date> getMinBeginBookDateMap(final DynamicObject[] dObjects) {
        // 获取生产工单的累计生产记账开始日期
        Map<Long, Date> orderBeginDateMap = new HashMap<>(16);
        //以工单分录ID为KEY，最早的记账日期为Value
        for (DynamicObject dObject : dObjects) {
            Date bookdate = dObject.getDate("bookdate");
            DynamicObjectCollection sumEntrys = dObject.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumEntry : sumEntrys) {
                Long orderid = 0L;
                if (sumEntry.get("manufactureentryid") != null) {
                    orderid = (Long) sumEntry.getDynamicObject("manufactureentryid").getPkValue();
                } else if (StringUtils.isNotEmpty(sumEntry.getString("mftentryid"))) {
                    orderid = Long.parseLong(sumEntry.getString("mftentryid"));
                }
                if (orderid != null && !orderid.equals(0L)) {
                    Date bookdateOld = orderBeginDateMap.get(orderid);
                    if (bookdateOld == null || bookdateOld.after(bookdate)) {
                        orderBeginDateMap.put(orderid, bookdate);
                    }
                }
            }
        }
        return orderBeginDateMap;
    }

    /**
     * Fields for the order load: billno for indexing, tree entry id and pid for matching,
     * beginbookdate for comparing and writing, plus closebookdate.
     */
    private String getOrderSelecors() {
        return "billno,treeentryentity,treeentryentity.pid,treeentryentity.beginbookdate,treeentryentity.closebookdate";
    }
}
