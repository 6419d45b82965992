// Stand-in for the platform: loads whole data objects through the ORM stand-in.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, IDataEntityType type) {
        return OrmStore.load((MainEntityType) type, Arrays.asList(ids));
    }

    /** The selectors are not narrowed: every field is loaded. */
    public static DynamicObject[] load(String entityName, String selectors, QFilter[] filters) {
        return OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), OrmStore.queryIds(entityName, filters));
    }

    public static DynamicObject loadSingle(Object id, String entityName) {
        DynamicObject[] objs = load(new Object[]{id}, EntityMetadataCache.getDataEntityType(entityName));
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Every call reads the store again, with no caching, unlike the platform's loadFromCache,
     * which serves the objects from its data cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectors, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectors, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
