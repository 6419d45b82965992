/*
 * Writes the offset log for each bill message, then runs the executor for it. Sync messages run at
 * once; the rest are published to the mpdm_pmroffset_queue. The log is written before dispatch
 * because the executor finds its work by matching the log's time column to the message's operate
 * time.
 */
package kd.bd.mpdm.business.pmroffset;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.mq.MessagePublisher;

/** 冲减日志：记录正向/反向冲减日志，再按方案同步执行或发 MQ（消费者见 mq.properties）异步执行 */
public class PMROffSetLogHelper {

    /** 每张单据插入一行日志（业务操作时间、重试次数 0），同一操作时间已有日志时不再插入 */
    public static void recordForwardOffSetLog(List<PMROffSetMsgInfo> msgInfoList) {
        for (PMROffSetMsgInfo msg : msgInfoList) {
            // A log row already at this operation time blocks a second insert, so a repeated
            // forward message adds no row.
            if (PMROffSetExecutor.queryLog(msg, "fbizoptime", new HashMap<>()).isEmpty()) {
                DB.execute(PMROffSetExecutor.route(msg), "INSERT INTO " + msg.getLogTableName()
                        + " (fid, fbizform, fbizbillid, fbizbillno, fbizoptime, ftimes) VALUES (?, ?, ?, ?, ?, 0)",
                        new Object[]{ID.genLongId(), msg.getEntityName(), msg.getBillId(), msg.getBillNo(), new Date(msg.getOperateTime())});
            }
        }
        dispatch(msgInfoList);
    }

    /** 单据未反冲的日志行写入反冲时间（业务操作时间），重试次数归零 */
    public static void recordBackwardOffSetLog(List<PMROffSetMsgInfo> msgInfoList) {
        for (PMROffSetMsgInfo msg : msgInfoList) {
            // Stamps every not yet reversed log row of the bill. The executor then matches those
            // rows on fbizreoptime.
            DB.execute(PMROffSetExecutor.route(msg), "UPDATE " + msg.getLogTableName()
                    + " SET fbizreoptime = ?, ftimes = 0 WHERE fbizform = ? AND fbizbillid = ? AND fbizreoptime IS NULL",
                    new Object[]{new Date(msg.getOperateTime()), msg.getEntityName(), msg.getBillId()});
        }
        dispatch(msgInfoList);
    }

    private static void dispatch(List<PMROffSetMsgInfo> msgInfoList) {
        for (PMROffSetMsgInfo msg : msgInfoList) {
            // Sync messages run in the calling thread, so executor exceptions reach the caller
            // here.
            if (msg.isSync()) {
                new PMROffSetExecutor(msg).executeOffSet();
            } else {
                new MessagePublisher("mpdm_pmroffset_queue").publish(msg);
            }
        }
    }
}
