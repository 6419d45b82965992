// Stand-in for the platform: calls the extensions registered for an extension point (none unless registered).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final String extPoint;

    private PluginProxy(Class<T> type, String extPoint) {
        this.type = type;
        this.extPoint = extPoint;
    }

    public static void register(String extPoint, Object ext) {
        EXTENSIONS.computeIfAbsent(extPoint, k -> new CopyOnWriteArrayList<>()).add(ext);
    }

    /**
     * Ignores defaultPlugin and param: with no extension registered, callReplace gives an empty
     * list, where the platform calls the default plugin.
     */
    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint, Object param) {
        return new PluginProxy<>(type, extPoint);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<Object> exts = EXTENSIONS.get(extPoint);
        if (exts != null) {
            for (Object ext : exts) {
                if (type.isInstance(ext)) {
                    results.add(call.apply(type.cast(ext)));
                }
            }
        }
        return results;
    }
}
