// Stand-in for the platform: entity metadata read from the database's own catalogue (table t_<entity>, column f<field>).
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> EXISTS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = CACHE.get(entityName);
        if (type == null) {
            type = read(entityName);
            CACHE.put(entityName, type);
        }
        return type;
    }

    /** True when the entity has a table (asked of the catalogue once per entity). */
    public static boolean exists(String entityName) {
        return EXISTS.computeIfAbsent(entityName, name -> !columns("t_" + name).isEmpty());
    }

    /**
     * Only table and column names are read here, so fields, references and entries come from
     * naming (f prefix, BIGINT with a column comment, child table holding fentryid), not from
     * designed entity metadata as on the platform.
     */
    private static MainEntityType read(String entityName) {
        String table = "t_" + entityName;
        List<Row> cols = columns(table);
        if (cols.isEmpty()) {
            throw new RuntimeException("entity " + entityName + " has no table " + table);
        }
        MainEntityType main = new MainEntityType(entityName, table);
        addProperties(main, cols);
        for (Row t : rows("SELECT LOWER(TABLE_NAME) T FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"
                + " AND LOWER(TABLE_NAME) LIKE ?", table + "\\_%")) {
            String entryTable = t.getString("t");
            List<Row> entryCols = columns(entryTable);
            if (entryCols.stream().anyMatch(c -> "fentryid".equals(c.getString("c")))) {
                String entryName = entryTable.substring(table.length() + 1);
                EntityType entry = new EntityType(entryName, entryTable, main);
                addProperties(entry, entryCols);
                main.entries.put(entryName, entry);
            }
        }
        return main;
    }

    private static void addProperties(EntityType type, List<Row> cols) {
        for (Row c : cols) {
            String col = c.getString("c");
            String name;
            if (col.equals(type.getPkColumn())) {
                name = "id";
            } else if (col.equals("fid") || !col.startsWith("f")) {
                continue;
            } else {
                name = col.substring(1);
            }
            String remark = c.getString("r");
            String ref = "BIGINT".equals(c.getString("t")) && remark != null && !remark.isEmpty() ? remark : null;
            type.properties.put(name, new EntityProperty(name, col, c.getString("t"), ref, type));
        }
    }

    private static List<Row> columns(String table) {
        return rows("SELECT LOWER(COLUMN_NAME) C, DATA_TYPE T, REMARKS R FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' AND LOWER(TABLE_NAME) = ? ORDER BY ORDINAL_POSITION", table);
    }

    private static List<Row> rows(String sql, Object param) {
        List<Row> list = new java.util.ArrayList<>();
        DB.queryDataSet("metadata", DBRoute.meta, sql, new Object[]{param}).forEach(list::add);
        return list;
    }
}
