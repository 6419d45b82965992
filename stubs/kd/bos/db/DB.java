// Stand-in for the platform: raw SQL on one in-memory H2 database (URL from system property mpdm.db.url).
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    private static volatile JdbcConnectionPool pool;

    public static Connection getConnection() {
        try {
            JdbcConnectionPool p = pool;
            return (p != null ? p : pool()).getConnection();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Makes the pool and runs the schemas, once. */
    private static synchronized JdbcConnectionPool pool() throws Exception {
        if (pool == null) {
            String url = System.getProperty("mpdm.db.url", "jdbc:h2:mem:mpdm;DB_CLOSE_DELAY=-1");
            JdbcConnectionPool p = JdbcConnectionPool.create(url, "sa", "");
            p.setMaxConnections(64);
            runSchemas(p);
            pool = p;
        }
        return pool;
    }

    /** Runs every classpath resource named schema.sql (the module's own schema first, then test data). */
    private static void runSchemas(JdbcConnectionPool p) throws Exception {
        List<URL> urls = Collections.list(DB.class.getClassLoader().getResources("schema.sql"));
        urls.sort((a, b) -> Boolean.compare(a.getPath().contains("test-classes"), b.getPath().contains("test-classes")));
        try (Connection con = p.getConnection(); Statement st = con.createStatement()) {
            st.execute("CREATE VIEW IF NOT EXISTS T_META_ENTITYDESIGN AS SELECT TABLE_NAME FID, SUBSTRING(LOWER(TABLE_NAME), 3) FNUMBER"
                    + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'");
            for (URL url : urls) {
                try (InputStream in = url.openStream(); Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name())) {
                    for (String sql : sc.useDelimiter("\\A").next().split(";\\s*(\\n|$)")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
    }

    /**
     * The algoKey and route arguments are ignored in this stub, while on the platform the route
     * picks the database to run on; every row is also read into memory before returning, whereas
     * the platform's DataSet is read lazily and must be closed by the caller.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<Row> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Row row = new Row();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), toJava(rs.getObject(i)));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
        return ps;
    }

    public static Object toJava(Object v) {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }
}
