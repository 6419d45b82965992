// Stand-in for the platform: a table-backed entity type; entries are child tables t_<entity>_<entry>.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityType implements IDataEntityType {
    private final String name;
    private final String table;
    private final EntityType parent;
    final Map<String, EntityProperty> properties = new LinkedHashMap<>();
    final Map<String, EntityType> entries = new LinkedHashMap<>();

    public EntityType(String name, String table, EntityType parent) {
        this.name = name;
        this.table = table;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public String getTable() {
        return table;
    }

    /** The main type for an entry, null for the main type itself. */
    public EntityType getParent() {
        return parent;
    }

    /**
     * Key columns are fixed to fid and fentryid in this stub, while the platform takes them from
     * each entity's metadata.
     */
    public String getPkColumn() {
        return parent == null ? "fid" : "fentryid";
    }

    @Override
    public Map<String, EntityProperty> getProperties() {
        return properties;
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    public boolean isTree() {
        return properties.containsKey("pid");
    }
}
