package kd.bd.mpdm.business.pmroffset;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.mq.MessagePublisher;

/**
 * 冲减日志：记录正向/反向冲减日志，再按方案同步执行或发 MQ 异步执行
 */
public class PMROffSetLogHelper {

    /** 冲减 MQ 队列，消费者见 mq.properties */
    public static final String QUEUE = "mpdm_pmroffset_queue";

    /**
     * 每张单据插入一行日志（业务操作时间、重试次数 0），同一操作时间已有日志时不再插入
     */
    public static void recordForwardOffSetLog(List<PMROffSetMsgInfo> msgInfoList) {
        for (PMROffSetMsgInfo msg : msgInfoList) {
            DBRoute route = DBRoute.of(msg.getDbRouteKey());
            Date opTime = new Date(msg.getOperateTime());
            boolean exists;
            try (DataSet ds = DB.queryDataSet("PMROffSetLogHelper_query", route,
                    "SELECT fid FROM " + msg.getLogTableName() + " WHERE fbizform = ? AND fbizbillid = ? AND fbizoptime = ?",
                    new Object[]{msg.getEntityName(), msg.getBillId(), opTime})) {
                exists = ds.hasNext();
            }
            if (!exists) {
                DB.execute(route, "INSERT INTO " + msg.getLogTableName()
                        + " (fid, fbizform, fbizbillid, fbizbillno, fbizoptime, ftimes) VALUES (?, ?, ?, ?, ?, 0)",
                        new Object[]{ID.genLongId(), msg.getEntityName(), msg.getBillId(), msg.getBillNo(), opTime});
            }
        }
        dispatch(msgInfoList);
    }

    /**
     * 单据未反冲的日志行写入反冲时间（业务操作时间），重试次数归零
     */
    public static void recordBackwardOffSetLog(List<PMROffSetMsgInfo> msgInfoList) {
        for (PMROffSetMsgInfo msg : msgInfoList) {
            DB.execute(DBRoute.of(msg.getDbRouteKey()), "UPDATE " + msg.getLogTableName()
                    + " SET fbizreoptime = ?, ftimes = 0 WHERE fbizform = ? AND fbizbillid = ? AND fbizreoptime IS NULL",
                    new Object[]{new Date(msg.getOperateTime()), msg.getEntityName(), msg.getBillId()});
        }
        dispatch(msgInfoList);
    }

    /** 同步方案立即执行冲减，否则发到冲减队列 */
    private static void dispatch(List<PMROffSetMsgInfo> msgInfoList) {
        for (PMROffSetMsgInfo msg : msgInfoList) {
            if (msg.isSync()) {
                new PMROffSetExecutor(msg).executeOffSet();
            } else {
                new MessagePublisher(QUEUE).publish(msg);
            }
        }
    }
}
