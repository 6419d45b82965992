// Stand-in for the platform: the main type of a bill, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table) {
        super(name, table, null);
    }

    /** Fields of the header and of every entry, by field name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType entry : entries.values()) {
            all.putAll(entry.properties);
        }
        all.putAll(properties);
        return all;
    }
}
