package kd.bd.mpdm.business.pmroffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 执行一张单据的项目物料需求冲减（正向冲减 / 反冲减），冲减明细记在日志分录上
 */
public class PMROffSetExecutor {

    private final PMROffSetMsgInfo msgInfo;

    public PMROffSetExecutor(PMROffSetMsgInfo msgInfo) {
        this.msgInfo = msgInfo;
    }

    public void executeOffSet() {
        PMROffSetMsgInfo scheme = PMROffSetSchemeResolver.querySchemeLog(msgInfo.getEntityName(), msgInfo.getOperationKey());
        if (scheme == null) {
            throw new KDBizException(String.format("未找到冲减方案, entityName=%s, operationKey=%s",
                    msgInfo.getEntityName(), msgInfo.getOperationKey()));
        }
        if (PMROffSetSchemeResolver.FORWARD.equals(msgInfo.getDirection())) {
            forward(scheme);
        } else {
            backward(scheme);
        }
    }

    /** 单据分录的基本数量按项目+物料依次（需求 id 顺序）冲减需求的未冲减数量 */
    private void forward(PMROffSetMsgInfo scheme) {
        List<Long> logIds = queryLogIds("fbizoptime");
        if (logIds.isEmpty()) {
            throw new KDBizException(String.format("单据%s没有本次操作的冲减日志", msgInfo.getBillNo()));
        }
        Long logId = logIds.get(0);
        // 已记录冲减明细说明已执行过（重复投递），不再冲减
        if (!queryLogEntries(logId).isEmpty()) {
            return;
        }
        String ek = scheme.getEntryKey();
        DynamicObjectCollection rows = QueryServiceHelper.query(msgInfo.getEntityName(),
                ek + ".project project, " + ek + ".material material, " + ek + ".baseqty baseqty",
                new QFilter("id", QCP.equals, msgInfo.getBillId()).toArray());
        if (rows.isEmpty()) {
            throw new KDBizException(String.format("单据%s(%s)不存在", msgInfo.getBillNo(), msgInfo.getBillId()));
        }
        Map<Long, BigDecimal> offset = new LinkedHashMap<>();
        List<Object[]> allocations = new ArrayList<>();
        for (DynamicObject row : rows) {
            BigDecimal left = row.getBigDecimal("baseqty");
            if (left.signum() <= 0) {
                continue;
            }
            QFilter filter = new QFilter("project", QCP.equals, row.get("project"))
                    .and(new QFilter("material", QCP.equals, row.get("material")));
            for (DynamicObject req : QueryServiceHelper.query(scheme.getReqEntity(), "id, qty, offsetqty", filter.toArray(), "id")) {
                Long reqId = req.getLong("id");
                BigDecimal done = offset.getOrDefault(reqId, BigDecimal.ZERO);
                BigDecimal take = left.min(req.getBigDecimal("qty").subtract(req.getBigDecimal("offsetqty")).subtract(done));
                if (take.signum() <= 0) {
                    continue;
                }
                offset.put(reqId, done.add(take));
                allocations.add(new Object[]{reqId, take});
                left = left.subtract(take);
                if (left.signum() <= 0) {
                    break;
                }
            }
        }
        changeOffsetQty(scheme.getReqEntity(), offset);
        int seq = 0;
        for (Object[] a : allocations) {
            DB.execute(route(), "INSERT INTO " + msgInfo.getLogEntryTable() + " (fentryid, fid, fseq, freqid, fqty) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{ID.genLongId(), logId, ++seq, a[0], a[1]});
        }
    }

    /** 按本次反冲的日志分录退回冲减数量，退回后删除分录 */
    private void backward(PMROffSetMsgInfo scheme) {
        Map<Long, BigDecimal> back = new LinkedHashMap<>();
        List<Long> logIds = queryLogIds("fbizreoptime");
        for (Long logId : logIds) {
            for (Row row : queryLogEntries(logId)) {
                back.merge(row.getLong("freqid"), row.getBigDecimal("fqty").negate(), BigDecimal::add);
            }
        }
        if (back.isEmpty()) {
            return;
        }
        changeOffsetQty(scheme.getReqEntity(), back);
        for (Long logId : logIds) {
            DB.execute(route(), "DELETE FROM " + msgInfo.getLogEntryTable() + " WHERE fid = ?", new Object[]{logId});
        }
    }

    /** 需求的已冲减数量加上变化量（不小于 0） */
    private static void changeOffsetQty(String reqEntity, Map<Long, BigDecimal> delta) {
        if (delta.isEmpty()) {
            return;
        }
        DynamicObject[] reqs = BusinessDataServiceHelper.load(delta.keySet().toArray(), EntityMetadataCache.getDataEntityType(reqEntity));
        for (DynamicObject req : reqs) {
            BigDecimal qty = req.getBigDecimal("offsetqty").add(delta.get(req.getLong("id")));
            req.set("offsetqty", qty.signum() < 0 ? BigDecimal.ZERO : qty);
        }
        SaveServiceHelper.save(reqs);
    }

    /** 单据在本次操作时间（timeColumn：fbizoptime 或 fbizreoptime）上的日志行 */
    private List<Long> queryLogIds(String timeColumn) {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("PMROffSetExecutor_log", route(), "SELECT fid FROM " + msgInfo.getLogTableName()
                + " WHERE fbizform = ? AND fbizbillid = ? AND " + timeColumn + " = ? ORDER BY fid",
                new Object[]{msgInfo.getEntityName(), msgInfo.getBillId(), new Date(msgInfo.getOperateTime())})) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    private List<Row> queryLogEntries(Long logId) {
        List<Row> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("PMROffSetExecutor_entry", route(), "SELECT freqid, fqty FROM "
                + msgInfo.getLogEntryTable() + " WHERE fid = ? ORDER BY fseq", new Object[]{logId})) {
            for (Row row : ds) {
                rows.add(row);
            }
        }
        return rows;
    }

    private DBRoute route() {
        return DBRoute.of(msgInfo.getDbRouteKey());
    }
}
