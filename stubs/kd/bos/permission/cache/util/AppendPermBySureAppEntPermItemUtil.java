// Stand-in for the platform: copies role grants of permission items (table t_perm_rolepermdetail) to new items.
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PermResult;

public class AppendPermBySureAppEntPermItemUtil {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * Each row: old app, old entity, old item, new app, new entity, new item (further columns
     * unused). Every role granted the old item gets the new one, unless it already has it.
     * Not ok when a row lacks one of the six values or the database fails; other rows still run.
     */
    public static PermResult upgrade(List<Object[]> rows, StringBuilder processInfo) {
        boolean ok = true;
        try {
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_perm_rolepermdetail (froleid VARCHAR(36) NOT NULL, "
                    + "fappid VARCHAR(36) NOT NULL, fentityid VARCHAR(80) NOT NULL, fpermitemid VARCHAR(36) NOT NULL)");
        } catch (RuntimeException e) {
            processInfo.append(e.getMessage()).append('\n');
            return new PermResult(false);
        }
        int index = 0;
        for (Object[] row : rows) {
            index++;
            if (!isComplete(row)) {
                ok = false;
                processInfo.append("row ").append(index).append(": old and new app, entity and item are required\n");
                continue;
            }
            Object[] params = new Object[] {row[3], row[4], row[5], row[0], row[1], row[2], row[3], row[4], row[5]};
            try {
                int roles = 0;
                try (DataSet ds = DB.queryDataSet("permUpgrade", ROUTE, "SELECT COUNT(1) cnt FROM t_perm_rolepermdetail s"
                        + " WHERE s.fappid = ? AND s.fentityid = ? AND s.fpermitemid = ?", new Object[] {row[0], row[1], row[2]})) {
                    if (ds.hasNext()) {
                        roles = ds.next().getInteger("cnt");
                    }
                }
                DB.execute(ROUTE, "INSERT INTO t_perm_rolepermdetail (froleid, fappid, fentityid, fpermitemid)"
                        + " SELECT DISTINCT s.froleid, ?, ?, ? FROM t_perm_rolepermdetail s"
                        + " WHERE s.fappid = ? AND s.fentityid = ? AND s.fpermitemid = ? AND NOT EXISTS (SELECT 1"
                        + " FROM t_perm_rolepermdetail d WHERE d.froleid = s.froleid AND d.fappid = ? AND d.fentityid = ?"
                        + " AND d.fpermitemid = ?)", params);
                processInfo.append("row ").append(index).append(": ").append(row[0]).append('/').append(row[1]).append('/')
                        .append(row[2]).append(" -> ").append(row[3]).append('/').append(row[4]).append('/').append(row[5])
                        .append(", grants of ").append(roles).append(" role(s)\n");
            } catch (RuntimeException e) {
                ok = false;
                processInfo.append("row ").append(index).append(": ").append(e.getMessage()).append('\n');
            }
        }
        return new PermResult(ok);
    }

    private static boolean isComplete(Object[] row) {
        if (row == null || row.length < 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (row[i] == null || row[i].toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
