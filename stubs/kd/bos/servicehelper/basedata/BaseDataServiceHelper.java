// Stand-in for the platform: base-data services; records which org may use which preset data in t_bd_ctrlorguserange.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataServiceHelper {
    private static final DBRoute ROUTE = DBRoute.basedata;

    /** Records data id -> org use range for the entity (once each); tableName and isTree are not used. */
    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entityNumber, String tableName,
                                                         Map<Long, Long> dataOrgMap, boolean isTree) {
        UpgradeResult result = new UpgradeResult();
        try {
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_bd_ctrlorguserange (fdataid BIGINT NOT NULL, "
                    + "fentity VARCHAR(80) NOT NULL, forgid BIGINT NOT NULL)");
            for (Map.Entry<Long, Long> e : dataOrgMap.entrySet()) {
                Object[] params = new Object[] {e.getKey(), entityNumber, e.getValue()};
                DB.execute(ROUTE, "DELETE FROM t_bd_ctrlorguserange WHERE fdataid = ? AND fentity = ? AND forgid = ?", params);
                DB.execute(ROUTE, "INSERT INTO t_bd_ctrlorguserange (fdataid, fentity, forgid) VALUES (?, ?, ?)", params);
            }
            result.setSuccess(true);
            result.setLog(entityNumber + ": " + dataOrgMap.size() + " org use ranges preset");
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(entityNumber + ": presetting org use ranges failed");
        }
        return result;
    }
}
