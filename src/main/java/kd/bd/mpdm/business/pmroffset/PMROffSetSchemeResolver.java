/*
 * Looks up the enabled offset scheme for a business entity and operation, and turns it into a
 * PMROffSetMsgInfo describing the log. queryScheme matches the operation against either the
 * forward or the backward operation of the scheme. querySchemeLog reads the direction, the sync
 * flag and the log entity from that scheme, then derives the log table names and a fixed database
 * route.
 */
package kd.bd.mpdm.business.pmroffset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 冲减方案解析：按业务实体和操作找出启用的冲减方案 */
public class PMROffSetSchemeResolver {

    public static final String FORWARD = "forward";

    /** entityName 上正向或反向操作为 operationKey 的启用方案；没有返回 null */
    static DynamicObject queryScheme(String entityName, String operationKey) {
        // All three conditions must hold: entity match, enable equal to "1", and the operation key
        // equal to forwardop or to backwardop.
        QFilter filter = new QFilter("bizentity", QCP.equals, entityName)
                .and(new QFilter("enable", QCP.equals, "1"))
                .and(new QFilter("forwardop", QCP.equals, operationKey).or(new QFilter("backwardop", QCP.equals, operationKey)));
        // queryOne returns one row or null. Null is the signal querySchemeLog uses for "no
        // scheme".
        return QueryServiceHelper.queryOne("mpdm_pmroffset", "forwardop, issync, logentity, entrykey, reqentity", filter.toArray());
    }

    /** 方案的方向、是否同步、日志实体及其表 t_<实体>、t_<实体>_entry 和路由；没有方案返回 null */
    public static PMROffSetMsgInfo querySchemeLog(String entityName, String operationKey) {
        DynamicObject scheme = queryScheme(entityName, operationKey);
        if (scheme == null) {
            return null;
        }
        // A blank logentity falls back to the shared log entity, so the table names below are
        // never built from an empty name.
        String logEntity = StringUtils.isBlank(scheme.getString("logentity")) ? "mpdm_pmroffsetlog" : scheme.getString("logentity");
        PMROffSetMsgInfo info = new PMROffSetMsgInfo();
        info.setEntityName(entityName);
        info.setOperationKey(operationKey);
        // An operation key is forward only when it equals forwardop. Otherwise it matched
        // backwardop in the query and is backward. A key configured on both sides counts as
        // forward.
        info.setDirection(operationKey.equals(scheme.getString("forwardop")) ? FORWARD : "backward");
        info.setSync(scheme.getBoolean("issync"));
        info.setLogEntityName(logEntity);
        // The table names are the log entity with a "t_" prefix. For example, "mpdm_pmroffsetlog"
        // gives "t_mpdm_pmroffsetlog" and "t_mpdm_pmroffsetlog_entry".
        info.setLogTableName("t_" + logEntity);
        info.setLogEntryTable("t_" + logEntity + "_entry");
        info.setDbRouteKey("pmc");
        return info;
    }
}
