/*
 * Tests two agent services that take a parameter map and return a map with "success" and "data".
 * DataIdQueryServiceImpl must filter, alias, order and limit rows and reject incomplete or
 * unsupported requests. UserRptConfigServiceImpl must keep one config row per agent, type and
 * user, update it on a second save, and refuse a user id of 0.
 */
package kd.bd.mpdm.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bos.context.RequestContext;

class AgentServicesTest extends TestBase {

    /**
     * Builds the map from alternating key and value arguments. An odd count would throw on kv[i +
     * 1].
     */
    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    @SuppressWarnings("unchecked")
    void dataIdQueryFiltersOrdersAndLimits() {
        // The tag is unique per run, so the filters below only see rows made by this test.
        String tag = "Q" + id();
        long a = id(), b = id(), c = id();
        // Three rows: a matches by number, b has the tag in its name, and c matches neither.
        sql("INSERT INTO t_mpdm_transactproduct (fid, fnumber, fname) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                a, tag + "-1", "alpha", b, tag + "-2", "beta " + tag, c, "X" + c, "gamma");
        DataIdQueryServiceImpl service = new DataIdQueryServiceImpl();
        // "number code" returns number under the alias code, and the rows are sorted by number
        // descending.
        Map<String, Object> base = params("entityNumber", "mpdm_transactproduct", "fieldKeys", "id,number code,name",
                "orderString", "number desc");

        // Selects a and b. Sorted descending, tag-2 (b) comes first and tag-1 (a) second, and ids
        // come back as strings.
        base.put("filterString", "number = '" + tag + "-1' OR name like '%" + tag + "%'");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) service.query(base).get("data");
        assertEquals(2, rows.size());
        assertEquals(tag + "-2", rows.get(0).get("code"));
        assertEquals(String.valueOf(a), rows.get(1).get("id"));

        // topCount caps the result at one row.
        base.put("topCount", 1);
        assertEquals(1, ((List<?>) service.query(base).get("data")).size());
        // A filter using > is expected to fail with success false.
        base.put("filterString", "number > '" + tag + "'");
        assertEquals(false, service.query(base).get("success"));
        // Keys are removed one after another, so each call lacks every key removed so far. The key
        // is used as the assert message.
        for (String key : new String[]{"filterString", "fieldKeys", "entityNumber"}) {
            base.remove(key);
            assertEquals(false, service.query(base).get("success"), key);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void userConfigIsSavedUpdatedAndReadPerUser() {
        UserRptConfigServiceImpl service = new UserRptConfigServiceImpl();
        String agent = "agent" + id();
        // Saving twice for the same agent and type must leave one row (the count below), holding
        // the second config.
        assertEquals(true, service.saveConfig(params("agent", agent, "configType", "rpt", "config", "{\"a\":1}")).get("success"));
        assertEquals(true, service.saveConfig(params("agent", agent, "configType", "rpt", "config", "{\"a\":2}")).get("success"));
        assertEquals(1L, ((Number) one("select count(*) as x from t_mpdm_agentconfig where fagent = ?", agent)).longValue());
        Map<String, Object> data = (Map<String, Object>) service.queryConfig(params("agent", agent, "configType", "rpt")).get("data");
        assertEquals("{\"a\":2}", data.get("fconfig"));

        // Leaving out config when saving, or configType when querying, gives success false.
        assertEquals(false, service.saveConfig(params("agent", agent, "configType", "rpt")).get("success"));
        assertEquals(false, service.queryConfig(params("agent", agent)).get("success"));
        // Another user querying the same agent and type gets no data, because configs are stored
        // per user.
        RequestContext.get().setCurrUserId(1002L);
        assertNull(service.queryConfig(params("agent", agent, "configType", "rpt")).get("data"));
        // With user id 0 both reading and saving fail.
        RequestContext.get().setCurrUserId(0L);
        assertEquals(false, service.queryConfig(params("agent", agent, "configType", "rpt")).get("success"));
        assertEquals(false, service.saveConfig(params("agent", agent, "configType", "rpt", "config", "{}")).get("success"));
    }
}
