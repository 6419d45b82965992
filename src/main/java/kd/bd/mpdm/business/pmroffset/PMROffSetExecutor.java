/*
 * Applies or reverses project material requirement offsets for one bill. executeOffSet finds the
 * offset scheme for the bill's entity and operation and reads the log rows stamped with the
 * operation time. A forward run applies only when a log row exists without detail rows; it spreads
 * each bill row's base quantity over matching requirements and writes one detail row per
 * requirement. A reverse run subtracts the recorded detail quantities and deletes the detail rows.
 * The log rows themselves are left in place.
 */
package kd.bd.mpdm.business.pmroffset;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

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

/** 执行一张单据的项目物料需求冲减（正向冲减 / 反冲减），冲减明细记在日志分录上 */
public class PMROffSetExecutor {

    private final PMROffSetMsgInfo msgInfo;

    public PMROffSetExecutor(PMROffSetMsgInfo msgInfo) {
        this.msgInfo = msgInfo;
    }

    public void executeOffSet() {
        DynamicObject scheme = PMROffSetSchemeResolver.queryScheme(msgInfo.getEntityName(), msgInfo.getOperationKey());
        if (scheme == null) {
            throw new KDBizException("未找到冲减方案: " + msgInfo.getEntityName() + ", " + msgInfo.getOperationKey());
        }
        // Any direction other than FORWARD is handled as a reversal.
        boolean forward = PMROffSetSchemeResolver.FORWARD.equals(msgInfo.getDirection());
        Map<Long, BigDecimal> recorded = new LinkedHashMap<>();
        // Forward matches log rows on the operation time, reverse on the reversal time; recorded
        // receives the negated detail sums.
        Set<Long> logIds = queryLog(msgInfo, forward ? "fbizoptime" : "fbizreoptime", recorded);
        if (!forward) {
            // Recorded values are negative, so offsetqty drops. For example, details of 4 and 2 on
            // requirement 7 take its offsetqty from 10 to 4.
            changeOffsetQty(scheme, recorded);
            for (Long logId : logIds) {
                DB.execute(route(msgInfo), "DELETE FROM " + msgInfo.getLogEntryTable() + " WHERE fid = ?", new Object[]{logId});
            }
        } else if (recorded.isEmpty() && !logIds.isEmpty()) {
            // 已有冲减明细说明已执行过（重复投递），不再冲减
            forward(scheme, logIds.iterator().next());
        }
    }

    /** 单据分录的基本数量按项目+物料依次（需求 id 顺序）冲减需求的未冲减数量 */
    private void forward(DynamicObject scheme, Long logId) {
        String ek = scheme.getString("entrykey");
        DynamicObjectCollection rows = QueryServiceHelper.query(msgInfo.getEntityName(),
                ek + ".project project, " + ek + ".material material, " + ek + ".baseqty baseqty",
                new QFilter("id", QCP.equals, msgInfo.getBillId()).toArray());
        if (rows.isEmpty()) {
            throw new KDBizException(String.format("单据%s(%s)不存在", msgInfo.getBillNo(), msgInfo.getBillId()));
        }
        // Shared across bill rows, so a requirement already drawn on by an earlier row only offers
        // what is left.
        Map<Long, BigDecimal> offset = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            BigDecimal left = row.getBigDecimal("baseqty");
            QFilter filter = new QFilter("project", QCP.equals, row.get("project"))
                    .and(new QFilter("material", QCP.equals, row.get("material")));
            for (DynamicObject req : QueryServiceHelper.query(scheme.getString("reqentity"), "id, qty, offsetqty", filter.toArray(), "id")) {
                Long reqId = req.getLong("id");
                BigDecimal done = offset.getOrDefault(reqId, BigDecimal.ZERO);
                // take = min(left, qty - offsetqty - done). Example: left 10; requirement 1 has
                // qty 6 and offsetqty 2, so take is 4 and left is 6; requirement 2 has qty 5 and
                // offsetqty 0, so take is 5 and left is 1.
                BigDecimal take = left.min(req.getBigDecimal("qty").subtract(req.getBigDecimal("offsetqty")).subtract(done));
                // Zero or negative takes are skipped, so once left reaches 0 no more is drawn.
                if (take.signum() > 0) {
                    offset.put(reqId, done.add(take));
                    left = left.subtract(take);
                }
            }
        }
        changeOffsetQty(scheme, offset);
        int seq = 0;
        // Detail rows are numbered from 1 in the order requirements were first drawn on.
        for (Map.Entry<Long, BigDecimal> e : offset.entrySet()) {
            DB.execute(route(msgInfo), "INSERT INTO " + msgInfo.getLogEntryTable() + " (fentryid, fid, fseq, freqid, fqty) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{ID.genLongId(), logId, ++seq, e.getKey(), e.getValue()});
        }
    }

    /** 需求的已冲减数量加上变化量（不小于 0） */
    private static void changeOffsetQty(DynamicObject scheme, Map<Long, BigDecimal> delta) {
        DynamicObject[] reqs = BusinessDataServiceHelper.load(delta.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(scheme.getString("reqentity")));
        for (DynamicObject req : reqs) {
            BigDecimal qty = req.getBigDecimal("offsetqty").add(delta.get(req.getLong("id")));
            // A result below zero is stored as 0.
            req.set("offsetqty", qty.signum() < 0 ? BigDecimal.ZERO : qty);
        }
        SaveServiceHelper.save(reqs);
    }

    /** 单据在本次操作时间（timeColumn）上的日志行；其分录已记录的冲减数量（取负）按需求汇总到 recorded */
    static Set<Long> queryLog(PMROffSetMsgInfo msg, String timeColumn, Map<Long, BigDecimal> recorded) {
        Set<Long> ids = new LinkedHashSet<>();
        // The LEFT JOIN keeps a log row that has no details; its fid is still returned with a null
        // freqid.
        try (DataSet ds = DB.queryDataSet("PMROffSetExecutor_log", route(msg), "SELECT l.fid, e.freqid, e.fqty FROM "
                + msg.getLogTableName() + " l LEFT JOIN " + msg.getLogEntryTable() + " e ON e.fid = l.fid"
                + " WHERE l.fbizform = ? AND l.fbizbillid = ? AND l." + timeColumn + " = ? ORDER BY l.fid",
                new Object[]{msg.getEntityName(), msg.getBillId(), new Date(msg.getOperateTime())})) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
                if (row.get("freqid") != null) {
                    recorded.merge(row.getLong("freqid"), row.getBigDecimal("fqty").negate(), BigDecimal::add);
                }
            }
        }
        return ids;
    }

    static DBRoute route(PMROffSetMsgInfo msg) {
        return DBRoute.of(msg.getDbRouteKey());
    }
}
