/*
 * Carries one bill's offset request through PMROffSetLogHelper to PMROffSetExecutor. It is
 * Serializable because non-sync instances are published to the queue. Bill id, entity name and
 * operate time match the log rows. The direction decides forward or reverse, and the table names
 * and route key decide where the log SQL runs.
 */
package kd.bd.mpdm.business.pmroffset;

import java.io.Serializable;

/** 项目物料需求冲减消息（每张单据一条，同步执行或经 MQ 投递） */
public class PMROffSetMsgInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long billId;
    private String billNo;
    private String entityName;
    /**
     * Epoch milliseconds, turned into a Date to stamp and match log rows.
     */
    private Long operateTime;
    private String operationKey;
    /**
     * Compared with PMROffSetSchemeResolver.FORWARD; any other value is treated as a reversal.
     */
    private String direction;
    /**
     * True runs the executor inline; false publishes the message to the queue.
     */
    private boolean sync;
    private String logEntityName;
    /**
     * Table names are concatenated straight into the log SQL.
     */
    private String logTableName;
    private String logEntryTable;
    /**
     * Passed to DBRoute.of to choose the database for the log SQL.
     */
    private String dbRouteKey;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Long operateTime) {
        this.operateTime = operateTime;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getLogEntityName() {
        return logEntityName;
    }

    public void setLogEntityName(String logEntityName) {
        this.logEntityName = logEntityName;
    }

    public String getLogTableName() {
        return logTableName;
    }

    public void setLogTableName(String logTableName) {
        this.logTableName = logTableName;
    }

    public String getLogEntryTable() {
        return logEntryTable;
    }

    public void setLogEntryTable(String logEntryTable) {
        this.logEntryTable = logEntryTable;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
