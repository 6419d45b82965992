// Stand-in for the platform: a filter on property paths, turned into SQL by the ORM stand-in.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds one condition plus chained AND/OR filters, rendered left to right with ? placeholders
 * whose values go into params; a.and(b).or(c) gives ((A AND B) OR C).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{" AND ", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{" OR ", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** SQL of this filter; column maps a property path to its column, params receives the values. */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = baseSql(column.apply(property), params);
        for (Object[] nest : nests) {
            sql = "(" + sql + nest[0] + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String baseSql(String col, List<Object> params) {
        if (cp.equals(QCP.is_null) || cp.equals(QCP.is_notnull)) {
            return col + " " + cp;
        }
        if (cp.equals(QCP.in) || cp.equals(QCP.not_in)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                return cp.equals(QCP.in) ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(col).append(' ').append(cp).append(" (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i == 0 ? "?" : ", ?");
                params.add(sqlValue(values.get(i)));
            }
            return sb.append(')').toString();
        }
        params.add(sqlValue(value));
        return col + " " + (cp.equals("<>") ? "!=" : cp) + " ?";
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return new ArrayList<>(Arrays.asList(value));
    }

    private static Object sqlValue(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " ...");
    }
}
