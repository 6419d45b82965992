/*
 * Base for the tests. Before each test it sets a fresh request context with account acct1 and user
 * 1001. It also gives static helpers to run SQL on the "scm" route, read a single value, and make
 * unique ids.
 */
package kd.bd.mpdm;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * Shared fixture: a request context (account acct1, user 1001) and plain SQL on the stand-in's database.
 */
public abstract class TestBase {
    protected static final DBRoute ROUTE = new DBRoute("scm");

    /**
     * Runs before every test, so a test that changes the current user does not affect the next
     * one.
     */
    @BeforeEach
    void context() {
        RequestContext ctx = new RequestContext();
        ctx.setAccountId("acct1");
        ctx.setCurrUserId(1001L);
        RequestContext.set(ctx);
    }

    protected static void sql(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    /** Column x of the first row, or null: select the wanted value "as x". */
    protected static Object one(String sql, Object... params) {
        // try-with-resources closes the DataSet. An empty result gives null, not an exception.
        try (DataSet ds = DB.queryDataSet("test", ROUTE, sql, params)) {
            return ds.hasNext() ? ds.next().get("x") : null;
        }
    }

    /**
     * Each call gives a new id, so rows from different tests and runs do not collide.
     */
    protected static long id() {
        return ID.genLongId();
    }
}
