// Stand-in for the platform: pushes source rows through a conversion rule (rule -> target entity), same-named fields copied.
package kd.bos.servicehelper.botp;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Maps rule ids, compared as strings, to target entities registered by registerRule; pushAndSave
 * builds one target object from matching source entry rows and saves it.
 */
public class ConvertServiceHelper {
    private static final Map<String, String> RULES = new ConcurrentHashMap<>();

    public static void registerRule(Object ruleId, String targetEntity) {
        RULES.put(String.valueOf(ruleId), targetEntity);
    }

    /** Saves one target bill made of the given source entry rows (into the same-named target entry, else the first); its id or null. */
    public static Object pushAndSave(String sourceEntity, Object ruleId, Collection<?> entryIds) {
        String targetEntity = RULES.get(String.valueOf(ruleId));
        if (targetEntity == null) {
            throw new KDBizException("conversion rule " + ruleId + " does not exist");
        }
        Set<Long> ids = entryIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toSet());
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(sourceEntity);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(targetEntity);
        DynamicObject target = new DynamicObject(tgtType);
        boolean found = false;
        for (EntityType entry : srcType.getEntries().values()) {
            // A source entry with no same-named target entry fills the target's first entry.
            EntityType tgtEntry = tgtType.getEntries().getOrDefault(entry.getName(), tgtType.getEntries().values().iterator().next());
            QFilter filter = new QFilter(entry.getName() + ".id", QCP.in, ids);
            for (DynamicObject src : OrmStore.load(srcType, OrmStore.queryIds(sourceEntity, filter.toArray()))) {
                copy(src, target, tgtType);
                for (DynamicObject row : src.getDynamicObjectCollection(entry.getName())) {
                    if (ids.contains(row.getLong("id"))) {
                        copy(row, target.getDynamicObjectCollection(tgtEntry.getName()).addNew(), tgtEntry);
                        found = true;
                    }
                }
            }
        }
        if (!found) {
            return null;
        }
        if (tgtType.getProperties().containsKey("billstatus")) {
            target.set("billstatus", "A");
        }
        OrmStore.save(target);
        return target.getPkValue();
    }

    private static void copy(DynamicObject src, DynamicObject target, EntityType type) {
        for (String name : type.getProperties().keySet()) {
            if (!"id".equals(name) && !"seq".equals(name) && src.containsProperty(name)) {
                target.set(name, src.get(name));
            }
        }
    }
}
