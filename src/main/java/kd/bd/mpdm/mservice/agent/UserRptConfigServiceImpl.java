/*
 * Stores and reads one configuration text per current user, agent and config type in a database
 * table. Both methods take the user from UserServiceHelper.getCurrentUserId rather than from the
 * parameters, so the rows read and written always belong to that user. queryConfig() returns the
 * stored fconfig. saveConfig() updates the row when it exists and otherwise inserts one with a
 * newly generated id. Both report results as a success flag with data, message or error, and catch
 * exceptions instead of throwing them.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.mservice.api.agent.IUserRptConfigService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class UserRptConfigServiceImpl implements IUserRptConfigService {

    private static final Log logger = LogFactory.getLog(UserRptConfigServiceImpl.class);

    private static final String TABLE_NAME = "t_mpdm_agentconfig";
    /**
     * Every statement in this class is sent to the database route named scm.
     */
    private static final DBRoute DB_ROUTE = new DBRoute("scm");

    private static final String SQL_QUERY =
            "SELECT fconfig FROM " + TABLE_NAME +
            " WHERE fuser_id = ? AND fagent = ? AND fconfig_type = ?";

    /**
     * Uses the same three-column key as SQL_QUERY; saveConfig only checks whether any row comes
     * back, not what it holds.
     */
    private static final String SQL_EXISTS =
            "SELECT fid FROM " + TABLE_NAME +
            " WHERE fuser_id = ? AND fagent = ? AND fconfig_type = ?";

    private static final String SQL_UPDATE =
            "UPDATE " + TABLE_NAME +
            " SET fconfig = ? WHERE fuser_id = ? AND fagent = ? AND fconfig_type = ?";

    private static final String SQL_INSERT =
            "INSERT INTO " + TABLE_NAME + " (fid, fuser_id, fagent, fconfig_type, fconfig) " +
            "VALUES (?, ?, ?, ?, ?)";

    @Override
    public Map<String, Object> queryConfig(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            long userIdLong = UserServiceHelper.getCurrentUserId();
            String userId = String.valueOf(userIdLong);
            // A current user id of 0 is treated as no user and ends the call before any database
            // access.
            if (StringUtils.isEmpty(userId) || "0".equals(userId)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("无法获取当前用户ID", "UserRptConfigServiceImpl_0",
                        "bd-mpdm-mservice", new Object[0]));
                return result;
            }

            String agent = params.get("agent") != null ? params.get("agent").toString() : null;
            String configType = params.get("configType") != null ? params.get("configType").toString() : null;

            if (StringUtils.isEmpty(agent) || StringUtils.isEmpty(configType)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("agent 和 configType 不能为空",
                        "UserRptConfigServiceImpl_1", "bd-mpdm-mservice", new Object[0]));
                return result;
            }

            String fconfigVal = null;
            // Only the first matching row is read; if several rows share the key, the others are
            // ignored.
            try (DataSet ds = DB.queryDataSet("mpdm.agentConfig.query", DB_ROUTE, SQL_QUERY,
                    new Object[]{userId, agent, configType})) {
                for (Row row : ds) {
                    fconfigVal = row.getString("fconfig");
                    break;
                }
            }

            result.put("success", true);
            // A missing row is not an error: success stays true and data is null, so callers tell
            // "no config yet" apart by the null data.
            if (fconfigVal != null) {
                Map<String, Object> data = new HashMap<>(2);
                data.put("fconfig", fconfigVal);
                result.put("data", data);
            } else {
                result.put("data", null);
            }
        } catch (Exception e) {
            logger.error("queryConfig 异常: " + e.getMessage(), e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> saveConfig(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            long userIdLong = UserServiceHelper.getCurrentUserId();
            String userId = String.valueOf(userIdLong);
            if (StringUtils.isEmpty(userId) || "0".equals(userId)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("无法获取当前用户ID", "UserRptConfigServiceImpl_0",
                        "bd-mpdm-mservice", new Object[0]));
                return result;
            }

            String agent = params.get("agent") != null ? params.get("agent").toString() : null;
            String configType = params.get("configType") != null ? params.get("configType").toString() : null;
            // The config value is stored as its toString text, with no check of its format.
            String configJson = params.get("config") != null ? params.get("config").toString() : null;

            if (StringUtils.isEmpty(agent) || StringUtils.isEmpty(configType)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("agent 和 configType 不能为空",
                        "UserRptConfigServiceImpl_1", "bd-mpdm-mservice", new Object[0]));
                return result;
            }
            if (StringUtils.isEmpty(configJson)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("config 不能为空",
                        "UserRptConfigServiceImpl_2", "bd-mpdm-mservice", new Object[0]));
                return result;
            }

            // 同一用户、助手、配置类型的保存加锁串行执行，避免并发时重复插入
            try (DLock lock = DLock.create("mpdm-agentconfig/" + userId + "/" + agent + "/" + configType)) {
                // lock() is taken before the existence check, so the check and the write that
                // depends on it form one step for this key.
                lock.lock();
                boolean exists = false;
                try (DataSet ds = DB.queryDataSet("mpdm.agentConfig.exists", DB_ROUTE, SQL_EXISTS,
                        new Object[]{userId, agent, configType})) {
                    exists = ds.iterator().hasNext();
                }

                if (exists) {
                    DB.execute(DB_ROUTE, SQL_UPDATE,
                            new Object[]{configJson, userId, agent, configType});
                } else {
                    // A new row gets its fid from ID.genLongId(); an existing row keeps its fid
                    // and only fconfig changes.
                    long newId = ID.genLongId();
                    DB.execute(DB_ROUTE, SQL_INSERT,
                            new Object[]{newId, userId, agent, configType, configJson});
                }
            }

            // Reached only when the existence check and the write did not throw.
            result.put("success", true);
            result.put("message", "ok");
        } catch (Exception e) {
            logger.error("saveConfig 异常: " + e.getMessage(), e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }
        return result;
    }
}
