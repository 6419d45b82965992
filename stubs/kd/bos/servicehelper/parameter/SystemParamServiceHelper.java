// Stand-in for the platform: app parameters per app and org, kept in memory as an app's parameter form would save them.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static void setAppParameter(String appNumber, Long orgId, String paramName, Object value) {
        String key = appNumber + "/" + orgId + "/" + paramName;
        if (value == null) {
            PARAMS.remove(key);
        } else {
            PARAMS.put(key, value);
        }
    }

    public static Object loadAppParameterFromCache(String appNumber, Long orgId, String paramName) {
        return PARAMS.get(appNumber + "/" + orgId + "/" + paramName);
    }
}
