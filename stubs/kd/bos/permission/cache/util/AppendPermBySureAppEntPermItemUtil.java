// Stand-in for the platform: copies role grants of permission items (table t_perm_rolepermdetail) to new items.
package kd.bos.permission.cache.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PermResult;

public class AppendPermBySureAppEntPermItemUtil {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * Each row: old app, entity, item, new app, entity, item. Every role granted the old item gets the new one
     * unless it has it. Not ok when a row lacks a value or fails; the other rows still run.
     */
    public static PermResult upgrade(List<Object[]> rows, StringBuilder processInfo) {
        boolean ok = true;
        int index = 0;
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_perm_rolepermdetail (froleid VARCHAR(36) NOT NULL, "
                + "fappid VARCHAR(36) NOT NULL, fentityid VARCHAR(80) NOT NULL, fpermitemid VARCHAR(36) NOT NULL)");
        for (Object[] row : rows) {
            index++;
            try {
                if (row == null || row.length < 6 || Arrays.stream(row, 0, 6).anyMatch(v -> v == null || v.toString().trim().isEmpty())) {
                    throw new IllegalArgumentException("old and new app, entity and item are required");
                }
                DB.execute(ROUTE, "INSERT INTO t_perm_rolepermdetail (froleid, fappid, fentityid, fpermitemid)"
                        + " SELECT DISTINCT s.froleid, ?, ?, ? FROM t_perm_rolepermdetail s"
                        + " WHERE s.fappid = ? AND s.fentityid = ? AND s.fpermitemid = ? AND NOT EXISTS (SELECT 1"
                        + " FROM t_perm_rolepermdetail d WHERE d.froleid = s.froleid AND d.fappid = ? AND d.fentityid = ?"
                        + " AND d.fpermitemid = ?)", new Object[] {row[3], row[4], row[5], row[0], row[1], row[2], row[3], row[4], row[5]});
                processInfo.append("row ").append(index).append(": ").append(Arrays.asList(row).subList(0, 6)).append(" copied\n");
            } catch (RuntimeException e) {
                ok = false;
                processInfo.append("row ").append(index).append(": ").append(e.getMessage()).append('\n');
            }
        }
        return new PermResult(ok);
    }
}
