package kd.bd.mpdm.business.pmroffset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 冲减方案解析：按业务实体和操作找出启用的冲减方案
 */
public class PMROffSetSchemeResolver {

    public static final String FORWARD = "forward";
    public static final String BACKWARD = "backward";

    /** 未配置日志实体时使用的日志实体 */
    private static final String DEFAULT_LOG_ENTITY = "mpdm_pmroffsetlog";
    /** 日志表所在的数据库路由 */
    private static final String LOG_DB_ROUTE = "pmc";

    /**
     * 查询 entityName 上正向或反向操作为 operationKey 的启用方案，返回方向、是否同步、日志表、路由等；没有返回 null
     */
    public static PMROffSetMsgInfo querySchemeLog(String entityName, String operationKey) {
        if (StringUtils.isBlank(entityName) || StringUtils.isBlank(operationKey)) {
            return null;
        }
        QFilter filter = new QFilter("bizentity", QCP.equals, entityName)
                .and(new QFilter("enable", QCP.equals, "1"))
                .and(new QFilter("forwardop", QCP.equals, operationKey).or(new QFilter("backwardop", QCP.equals, operationKey)));
        DynamicObjectCollection schemes = QueryServiceHelper.query("mpdm_pmroffset",
                "id, forwardop, issync, logentity, entrykey, reqentity", filter.toArray(), "id");
        if (schemes.isEmpty()) {
            return null;
        }
        DynamicObject scheme = schemes.get(0);
        String logEntity = StringUtils.isBlank(scheme.getString("logentity")) ? DEFAULT_LOG_ENTITY : scheme.getString("logentity");
        PMROffSetMsgInfo info = new PMROffSetMsgInfo();
        info.setEntityName(entityName);
        info.setOperationKey(operationKey);
        info.setDirection(operationKey.equals(scheme.getString("forwardop")) ? FORWARD : BACKWARD);
        info.setSync(scheme.getBoolean("issync"));
        info.setLogEntityName(logEntity);
        // 日志实体表 t_<实体>，分录表 t_<实体>_entry
        info.setLogTableName("t_" + logEntity);
        info.setLogEntryTable("t_" + logEntity + "_entry");
        info.setDbRouteKey(LOG_DB_ROUTE);
        info.setEntryKey(scheme.getString("entrykey"));
        info.setReqEntity(scheme.getString("reqentity"));
        return info;
    }
}
