/*
 * Runs a filtered lookup against a named entity and returns the matching rows as plain maps.
 * query() reads entityNumber, fieldKeys, filterString, orderString and topCount from the parameter
 * map and rejects missing required values. It then turns filterString into a QFilter with
 * parseFilterString and passes everything to QueryServiceHelper.queryDataSet. Every outcome,
 * including exceptions, comes back as a map holding success plus either data or error, never as a
 * thrown exception.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.mservice.api.agent.IDataIdQueryService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DataIdQueryServiceImpl implements IDataIdQueryService {

    private static final Log logger = LogFactory.getLog(DataIdQueryServiceImpl.class);

    /**
     * Row limit used when topCount is absent or its text is not a whole number.
     */
    private static final int DEFAULT_TOP_COUNT = 10;

    private static final String ALGO_KEY = "baseDataQuery";

    @Override
    public Map<String, Object> query(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            String entityNumber = getStringParam(params, "entityNumber");
            String fieldKeys = getStringParam(params, "fieldKeys");
            String filterString = getStringParam(params, "filterString");
            String orderString = getStringParam(params, "orderString");
            // A missing order is passed on as an empty string rather than null.
            if (StringUtils.isEmpty(orderString)) {
                orderString = "";
            }
            int topCount = getIntParam(params, "topCount", DEFAULT_TOP_COUNT);

            // 参数校验
            if (StringUtils.isEmpty(entityNumber)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("entityNumber 不能为空", "DataIdQueryServiceImpl_0",
                        "bd-mpdm-mservice", new Object[0]));
                return result;
            }
            if (StringUtils.isEmpty(fieldKeys)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("fieldKeys 不能为空", "DataIdQueryServiceImpl_1",
                        "bd-mpdm-mservice", new Object[0]));
                return result;
            }
            if (StringUtils.isEmpty(filterString)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("filterString 不能为空", "DataIdQueryServiceImpl_2",
                        "bd-mpdm-mservice", new Object[0]));
                return result;
            }

            // filterString 转换为 QFilter
            QFilter filter = parseFilterString(filterString);
            if (filter == null) {
                result.put("success", false);
                result.put("error", String.format(ResManager.loadKDString("无法解析 filterString: %s",
                        "DataIdQueryServiceImpl_3", "bd-mpdm-mservice", new Object[0]), filterString));
                return result;
            }

            logger.info("queryBaseData entity=%s fields=%s filter=%s",
                    new Object[]{entityNumber, fieldKeys, filterString});

            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, entityNumber, fieldKeys,
                    new QFilter[]{filter}, orderString, topCount)) {

                // Each row is reduced to id, code and name, whatever other fields fieldKeys
                // selects; null values become empty strings and id is sent as text.
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Row row : ds) {
                    Map<String, Object> item = new HashMap<>(6);
                    Long id = row.getLong("id");
                    String code = row.getString("code");
                    String name = row.getString("name");
                    item.put("id", id != null ? id.toString() : "");
                    item.put("code", code != null ? code : "");
                    item.put("name", name != null ? name : "");
                    rows.add(item);
                }

                result.put("success", true);
                result.put("data", rows);
                return result;
            }
        } catch (Exception e) {
            logger.error("基础资料查询异常: entityNumber=%s, error=%s",
                    new Object[]{params.get("entityNumber"), e.getMessage(), e});
            result.put("success", false);
            result.put("error", e.getMessage());
            return result;
        }
    }

    /**
     * 将 filterString 解析为 QFilter
     * 支持格式:
     *   - field = 'value'
     *   - field like '%value%'
     *   - field1 = 'value1' OR field2 like '%value2%'
     */
    private QFilter parseFilterString(String filterString) {
        if (StringUtils.isEmpty(filterString)) {
            return null;
        }

        // 按 OR 分割
        String[] parts = filterString.split(" OR ");
        QFilter result = null;

        for (String part : parts) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }

            QFilter filter;
            // " like " is tested before " = ", so a part containing both goes to this branch. For
            // "name like '%abc%'" the field is name and the raw value is "'%abc%'". The regex
            // drops the leading "'%" and the trailing "%'" to leave abc, and the filter becomes
            // name like "%abc%".
            if (part.contains(" like ")) {
                String[] fv = part.split(" like ", 2);
                String field = fv[0].trim();
                String rawVal = fv[1].trim();
                // 去除首尾的引号和 %
                String value = rawVal.replaceAll("^'%|%'$", "");
                filter = new QFilter(field, "like", "%" + value + "%");
            } else if (part.contains(" = ")) {
                // Only the first " = " separates field from value; for "code = 'A01'" the field is
                // code, and removing one quote from each end leaves A01.
                String[] fv = part.split(" = ", 2);
                String field = fv[0].trim();
                String value = fv[1].trim().replaceAll("^'|'$", "");
                filter = new QFilter(field, "=", value);
            } else {
                // 无法识别的格式，跳过
                continue;
            }

            // The first recognised part starts the filter and each later one is or-ed onto it, so
            // "code = 'A' OR name like '%b%'" becomes code = A or name like %b%.
            result = (result == null) ? filter : result.or(filter);
        }
        return result;
    }

    /**
     * Any non-null value becomes text through toString; a missing key yields null, which query()
     * then checks with StringUtils.isEmpty.
     */
    private String getStringParam(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val == null) return null;
        return val.toString();
    }

    /**
     * Numbers are truncated by intValue, so 7.9 gives 7. Other values go through Integer.parseInt,
     * so "20" gives 20, while "abc" or "7.9" falls back to defaultVal.
     */
    private int getIntParam(Map<String, Object> params, String key, int defaultVal) {
        Object val = params.get(key);
        if (val == null) return defaultVal;
        if (val instanceof Number) return ((Number) val).intValue();
        try {
            return Integer.parseInt(val.toString());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
