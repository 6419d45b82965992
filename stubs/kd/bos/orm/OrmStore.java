// Stand-in for the platform: the ORM behind the service helpers. Reads, queries and saves entities through H2,
// entity e in table t_e (pk fid), entry x in t_e_x (fentryid, fid, fseq, tree entries fpid), property p in column fp.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class OrmStore {

    /** FROM clause with the joins that the property paths of one statement need. */
    private static class From {
        final MainEntityType main;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final StringBuilder joins = new StringBuilder();

        From(MainEntityType main) {
            this.main = main;
        }

        String column(String path) {
            String[] segs = path.trim().split("\\.");
            EntityType type = main;
            String alias = "h";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
                EntityType entry = type == main ? main.getEntries().get(seg) : null;
                if (entry != null) {
                    alias = join(prefix, entry.getTable(), "fid", alias + ".fid");
                    type = entry;
                    if (last) {
                        return alias + ".fentryid";
                    }
                    continue;
                }
                EntityProperty prop = type.getProperties().get(seg);
                if (prop == null) {
                    throw new IllegalArgumentException("unknown property " + path + " of " + main.getName());
                }
                String col = alias + "." + prop.getColumn();
                if (last || (i == segs.length - 2 && "id".equals(segs[i + 1]) && prop.getRefEntity() != null)) {
                    return col;
                }
                if (prop.getRefEntity() == null) {
                    throw new IllegalArgumentException("property " + seg + " of " + path + " is no reference");
                }
                type = EntityMetadataCache.getDataEntityType(prop.getRefEntity());
                alias = join(prefix, type.getTable(), "fid", col);
            }
            return alias + "." + type.getPkColumn();
        }

        private String join(String path, String table, String key, String on) {
            String alias = aliases.get(path);
            if (alias == null) {
                alias = "j" + aliases.size();
                aliases.put(path, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                        .append(" ON ").append(alias).append('.').append(key).append(" = ").append(on);
            }
            return alias;
        }

        String sql(String select, QFilter[] filters, String orderBy, List<Object> params) {
            StringBuilder where = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this::column, params));
                }
            }
            StringBuilder order = new StringBuilder();
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                for (String item : orderBy.split(",")) {
                    String[] p = item.trim().split("\\s+");
                    order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(p[0]))
                            .append(p.length > 1 ? " " + p[1] : "");
                }
            }
            return "SELECT " + select + " FROM " + main.getTable() + " h" + joins + where + order;
        }
    }

    /** Flat rows keyed by the selected paths (or their aliases: "number code" or "number as code"). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        From from = new From(EntityMetadataCache.getDataEntityType(entity));
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String field : fields.split(",")) {
            String[] p = field.trim().split("\\s+");
            if (p[0].isEmpty()) {
                continue;
            }
            select.append(names.isEmpty() ? "" : ", ").append(from.column(p[0])).append(" c").append(names.size());
            names.add(p[p.length - 1]);
        }
        List<Object> params = new ArrayList<>();
        String sql = from.sql(select.toString(), filters, orderBy, params) + (top > 0 ? " LIMIT " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : DB.queryDataSet("orm.query", DBRoute.basedata, sql, params.toArray())) {
            DynamicObject obj = new DynamicObject(null);
            for (int i = 0; i < names.size(); i++) {
                obj.set(names.get(i), row.get("c" + i));
            }
            result.add(obj);
        }
        return result;
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : query(entity, fields, filters, orderBy, top)) {
            Row row = new Row();
            for (String field : fields.split(",")) {
                String[] p = field.trim().split("\\s+");
                if (!p[0].isEmpty()) {
                    row.put(p[p.length - 1], obj.get(p[p.length - 1]));
                }
            }
            rows.add(row);
        }
        return new DataSet(rows);
    }

    /** Ids of the bills that match the filters, entry paths included. */
    public static List<Object> queryIds(String entity, QFilter[] filters) {
        From from = new From(EntityMetadataCache.getDataEntityType(entity));
        List<Object> params = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Row row : DB.queryDataSet("orm.ids", DBRoute.basedata,
                from.sql("DISTINCT h.fid", filters, null, params), params.toArray())) {
            ids.add(row.get("fid"));
        }
        return ids;
    }

    /** Whole bills, header and entries, in the order of the given ids; missing ids are left out. */
    public static DynamicObject[] load(MainEntityType type, Collection<?> ids) {
        Map<String, DynamicObject> refs = new HashMap<>();
        Map<Object, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : select(type, "fid", ids, refs, true)) {
            bills.put(bill.getPkValue(), bill);
        }
        for (EntityType entry : type.getEntries().values()) {
            for (DynamicObject row : select(entry, "fid", bills.keySet(), refs, true)) {
                bills.get(row.get("fid")).getDynamicObjectCollection(entry.getName()).add(row);
                row.set("fid", null);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = bills.get(id instanceof Number ? ((Number) id).longValue() : id);
            if (bill != null) {
                result.add(bill);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> select(EntityType type, String key, Collection<?> ids,
                                              Map<String, DynamicObject> refs, boolean loadRefs) {
        List<DynamicObject> list = new ArrayList<>();
        if (ids.isEmpty()) {
            return list;
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getTable()).append(" WHERE ").append(key).append(" IN (");
        List<Object> params = new ArrayList<>();
        for (Object id : ids) {
            sql.append(params.isEmpty() ? "?" : ", ?");
            params.add(id);
        }
        sql.append(type.getParent() == null ? ") ORDER BY fid" : ") ORDER BY fseq, fentryid");
        for (Row row : DB.queryDataSet("orm.load", DBRoute.basedata, sql.toString(), params.toArray())) {
            DynamicObject obj = new DynamicObject(type);
            for (EntityProperty prop : type.getProperties().values()) {
                Object v = row.get(prop.getColumn());
                obj.set(prop.getName(), prop.getRefEntity() == null ? v : reference(prop.getRefEntity(), v, refs, loadRefs));
            }
            if (type.getParent() != null) {
                obj.set("fid", row.getLong("fid"));
            }
            list.add(obj);
        }
        return list;
    }

    /** A referenced object: its header fields when its entity has a table, else only its id. */
    private static DynamicObject reference(String entity, Object id, Map<String, DynamicObject> refs, boolean load) {
        if (id == null || ((Number) id).longValue() == 0L) {
            return null;
        }
        String key = entity + "#" + id;
        if (refs.containsKey(key)) {
            return refs.get(key);
        }
        DynamicObject ref = null;
        String[] path = entity.split("\\.");
        if (load && EntityMetadataCache.exists(path[0])) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(path[0]);
            EntityType type = path.length > 1 ? main.getEntries().get(path[1]) : main;
            List<DynamicObject> found = select(type, type.getPkColumn(), java.util.Collections.singletonList(id), refs, false);
            ref = found.isEmpty() ? null : found.get(0);
        } else {
            ref = new DynamicObject(new EntityType(entity, null, null));
            ref.set("id", id);
        }
        refs.put(key, ref);
        return ref;
    }

    /** Inserts or updates the header and replaces the entry rows, in one transaction; new ids from ID. */
    public static void save(DynamicObject bill) {
        MainEntityType type = (MainEntityType) bill.getDataEntityType();
        try (Connection con = DB.getConnection()) {
            con.setAutoCommit(false);
            try {
                Object id = newId(bill);
                merge(con, type, bill, id, null);
                for (EntityType entry : type.getEntries().values()) {
                    if (!bill.containsProperty(entry.getName())) {
                        continue;
                    }
                    execute(con, "DELETE FROM " + entry.getTable() + " WHERE fid = ?", id);
                    int seq = 0;
                    for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                        seq++;
                        if (row.get("seq") == null && entry.getProperties().containsKey("seq")) {
                            row.set("seq", seq);
                        }
                        merge(con, entry, row, newId(row), id);
                    }
                }
                con.commit();
            } catch (SQLException | RuntimeException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void delete(MainEntityType type, Object id) {
        try (Connection con = DB.getConnection()) {
            for (EntityType entry : type.getEntries().values()) {
                execute(con, "DELETE FROM " + entry.getTable() + " WHERE fid = ?", id);
            }
            execute(con, "DELETE FROM " + type.getTable() + " WHERE fid = ?", id);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static Object newId(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || ((Number) id).longValue() == 0L) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        return id;
    }

    private static void merge(Connection con, EntityType type, DynamicObject obj, Object id, Object parentId) throws SQLException {
        StringBuilder cols = new StringBuilder(type.getPkColumn());
        List<Object> params = new ArrayList<>();
        params.add(id);
        if (parentId != null) {
            cols.append(", fid");
            params.add(parentId);
        }
        for (EntityProperty prop : type.getProperties().values()) {
            if (!"id".equals(prop.getName()) && obj.containsProperty(prop.getName())) {
                Object v = obj.get(prop.getName());
                cols.append(", ").append(prop.getColumn());
                params.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        String marks = String.join(", ", java.util.Collections.nCopies(params.size(), "?"));
        execute(con, "MERGE INTO " + type.getTable() + " (" + cols + ") KEY(" + type.getPkColumn() + ") VALUES (" + marks + ")",
                params.toArray());
    }

    private static void execute(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = DB.prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }
}
