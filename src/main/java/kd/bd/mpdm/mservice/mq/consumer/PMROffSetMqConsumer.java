/*
 * Consumes offset messages by validating their fields and running PMROffSetExecutor. Outcomes are
 * tracked in a per-message log table on the pmc route, whose rows are keyed by fbizform (entity
 * name) and fbizbillid (bill id). Success resets the ftimes retry counter and acks, and a
 * KDBizException records its text in floginfo and acks. Any other exception either acks once
 * ftimes reaches five, or increments ftimes, records the error and denies so MQ redelivers. The
 * retry check and the update helpers catch their own exceptions and only log a warning.
 */
package kd.bd.mpdm.mservice.mq.consumer;

import java.util.Date;

import kd.bd.mpdm.business.pmroffset.PMROffSetExecutor;
import kd.bd.mpdm.business.pmroffset.PMROffSetMsgInfo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;

public class PMROffSetMqConsumer {
	private static final Log logger = LogFactory.getLog(PMROffSetMqConsumer.class);

	/** 路由到pmc数据库 */
	private static final DBRoute DB_ROUTE = DBRoute.of("pmc");

	/**
	 * Table names vary per message, so they are inserted with String.format, while form and bill
	 * id stay bound parameters.
	 */
	private static final String SQL_TPL_QUERY_TIMES =
			"SELECT ftimes FROM %s WHERE fbizform = ? AND fbizbillid = ?";

	private static final String SQL_TPL_UPDATE_LOG_INFO =
			"UPDATE %s SET floginfo = ? WHERE fbizform = ? AND fbizbillid = ?";

    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
    	
    	PMROffSetMsgInfo msgInfo;
        try {
        	msgInfo = (PMROffSetMsgInfo) body;
        	 
            Long billId = msgInfo.getBillId();
            String entityName = msgInfo.getEntityName();
            Long operateTimeMillis = msgInfo.getOperateTime();
            String direction = msgInfo.getDirection();
            String billno = msgInfo.getBillNo();
            
            logger.info("MQ消息参数, messageId={}, billId={}, entityName={}, operateTimeMillis={}, direction={}, billno={}",
                    messageId, billId, entityName, operateTimeMillis, direction, billno);
            
            // Incomplete messages are acked and dropped because a retry would carry the same
            // missing fields; billno is logged but not required.
            if (billId == null || entityName == null || operateTimeMillis == null || direction == null) {
                logger.warn("MQ消息参数不完整, messageId={}", messageId);
                acker.ack(messageId);
                return;
            }
            
            PMROffSetExecutor executor = new PMROffSetExecutor(msgInfo);
            // 执行冲减
            executor.executeOffSet();
            // Runs only after executeOffSet returns normally, resetting ftimes on every row of
            // this form and bill regardless of operate time.
            clearRetryTimes(entityName, billId, msgInfo.getLogTableName());

            acker.ack(messageId);
        } catch (KDBizException e) {
        	
		    // Business errors are treated as non-retryable: the message is recorded in floginfo
		    // and acked without touching ftimes.
		    msgInfo = (PMROffSetMsgInfo) body;
		
		    logger.error("冲减MQ消费业务异常, messageId=" + messageId, e);
		
		    recordErrorLog(msgInfo, e);
		
		    // 业务类异常ACK丢弃，不阻塞MQ流

		    acker.ack(messageId);
		} catch (Exception e) {
            msgInfo = (PMROffSetMsgInfo) body;

            logger.error("冲减MQ消费系统异常, messageId=" + messageId, e);

            // 检查最大重试次数上限
            if (msgInfo != null && isExceedMaxRetry(msgInfo.getEntityName(), msgInfo.getBillId(), msgInfo.getLogTableName())) {
                logger.error("冲减MQ消费重试次数超过最大限制, billId={}, messageId={}", msgInfo.getBillId(), messageId);

                // 写入最终错误信息，ACK丢弃
                recordErrorLog(msgInfo, e);
                acker.ack(messageId);
            } else {
                // 递增ftimes + 写入错误信息 + deny让MQ重新投递
                if (msgInfo != null) {
                    // Operate time travels as epoch milliseconds and is turned into a Date to
                    // match the fbizoptime or fbizreoptime column.
                    Date optDate = msgInfo.getOperateTime() != null ? new Date(msgInfo.getOperateTime()) : null;
                    incrementRetryTimes(msgInfo.getEntityName(), msgInfo.getBillId(), msgInfo.getDirection(), optDate, msgInfo.getLogTableName());
                    // 记录最近一次错误信息到日志表的floginfo字段
                    recordErrorLog(msgInfo, e);
                }
                // deny 让 MQ 重新投递消息
                acker.deny(messageId);
            }
        }
    }

    /**
     * 解析分表名（logTableName）。
     * <p>
     * 分表名由 PMROffSetMsgInfo 携带，为空时抛出业务异常。
     */
    private String resolveLogTable(String logTableName) {
        // Null and empty names both raise a KDBizException, which each caller catches and logs, so
        // that caller's query or update is skipped.
        if (logTableName != null && !logTableName.isEmpty()) {
            return logTableName;
        }
        throw new KDBizException(ResManager.loadKDString(
                "MQ消息中日志物理表名(logTableName)为空，无法操作日志记录", "PMROffSetMqConsumer_0", "bd-mpdm-mservice"));
    }

    /**
     * 检查最大重试次数是否超限
     */
    private boolean isExceedMaxRetry(String entityName, Long billId, String logTableName) {
        // Missing keys, no row, or any query or read failure count as not exceeded, so the caller
        // retries; only the first row for this form and bill is checked.
        if (entityName == null || billId == null) {
            return false;
        }

        try {
            String actualLogTable = resolveLogTable(logTableName);
            String sql = String.format(SQL_TPL_QUERY_TIMES, actualLogTable);
            DataSet ds = null;
			try {
				ds = DB.queryDataSet("PMROffSetMqConsumer_queryTimes", DB_ROUTE, sql,
				        new Object[] { entityName, billId });
				if (ds.hasNext()) {
				    Row row = ds.next();
				    int times = row.getInteger("ftimes");
					return times >= 5;
				}
			} finally {
				// The data set is closed in finally so the early return from the row check does
				// not leave it open.
				if (ds != null) {
					ds.close();
				} 
			}

        } catch (Exception e) {
            logger.warn("查询重试次数异常, entityName={}, billId={}", entityName, billId);
        }
        return false;
    }

    /**
     * 递增ftimes重试次数
     * <p>
     * forward → fbizoptime，backward → fbizreoptime。
     */
    private void incrementRetryTimes(String entityName, Long billId, String direction, Date dateTimeStamp, String logTableName) {
        if (entityName == null || billId == null || dateTimeStamp == null || direction == null) {
            return;
        }

        try {
            String sql;
            String actualLogTable = resolveLogTable(logTableName);
            // The direction picks which time column must equal the message's operate time, so only
            // that row's counter grows; a direction other than forward or backward updates
            // nothing.
            if ("forward".equals(direction)) {
                sql = String.format("UPDATE %s SET ftimes = ftimes + 1 " +
                        "WHERE fbizform = ? AND fbizbillid = ? AND fbizoptime = ?", actualLogTable);
                DB.execute(DB_ROUTE, sql, new Object[]{entityName, billId, dateTimeStamp});
            } else if ("backward".equals(direction)) {
                sql = String.format("UPDATE %s SET ftimes = ftimes + 1 " +
                        "WHERE fbizform = ? AND fbizbillid = ? AND fbizreoptime = ?", actualLogTable);
                DB.execute(DB_ROUTE, sql, new Object[]{entityName, billId, dateTimeStamp});
            }
        } catch (Exception e) {
            logger.warn("更新重试次数异常, entityName={}, billId={}, direction={}", entityName, billId, direction);
        }
    }

    /**
     * 冲减成功后清空重试次数（ftimes归零）
     */
    private void clearRetryTimes(String entityName, Long billId, String logTableName) {
        if (entityName == null || billId == null) {
            return;
        }
        try {
            String actualLogTable = resolveLogTable(logTableName);
            String sql = String.format("UPDATE %s SET ftimes = 0 " +
                    "WHERE fbizform = ? AND fbizbillid = ?", actualLogTable);
            DB.execute(DB_ROUTE, sql, new Object[]{entityName, billId});
        } catch (Exception e) {
            logger.warn("清空重试次数异常, entityName={}, billId={}", entityName, billId);
        }
    }

    /**
     * 记录错误日志到分表的floginfo字段
     * <p>
     * 分表名来自 PMROffSetMsgInfo 中的 logTableName；为空或写入失败时仅记录告警日志。
     */
    private void recordErrorLog(PMROffSetMsgInfo msgInfo, Exception e) {
        // Without entity name or bill id the row cannot be located, so nothing is written.
        if (msgInfo == null || msgInfo.getEntityName() == null || msgInfo.getBillId() == null) {
            return;
        }

        try {
            String errorMsg = e.getMessage();
            // Messages longer than 2000 characters are cut to their first 2000, and a null message
            // is written as null.
            if (errorMsg != null && errorMsg.length() > 2000) {
                errorMsg = errorMsg.substring(0, 2000);
            }

            String actualLogTable = resolveLogTable(msgInfo.getLogTableName());
            String sql = String.format(SQL_TPL_UPDATE_LOG_INFO, actualLogTable);
            // Overwrites floginfo on every row for this form and bill, so only the latest error is
            // kept.
            DB.execute(DB_ROUTE, sql, new Object[]{errorMsg, msgInfo.getEntityName(), msgInfo.getBillId()});
        } catch (Exception ex) {
            logger.warn("记录错误日志异常, billId={}", msgInfo.getBillId());
        }
    }
}
