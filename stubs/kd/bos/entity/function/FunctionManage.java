// Stand-in for the platform: the library of formula functions, by name (empty until functions are put in its map).
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    private final Map<String, FunctionDef> funcMap = new ConcurrentHashMap<>();

    public static FunctionManage get() {
        return INSTANCE;
    }

    public Map<String, FunctionDef> getFuncMap() {
        return funcMap;
    }
}
