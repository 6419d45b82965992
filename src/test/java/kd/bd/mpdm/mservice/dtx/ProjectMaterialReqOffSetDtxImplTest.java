/*
 * Tests ProjectMaterialReqOffSetDtxImpl. A scheme row names the bill entity, its forward and
 * backward operations, the entry key and the requirement entity. A forward operation raises
 * foffsetqty on requirements of the same project and material, up to each one's open quantity, and
 * logs the time. The backward operation takes back exactly what was added and logs its time.
 * Operations, ids or entities the service cannot use do nothing, and a bill that cannot be read
 * fails with the no-retry code.
 */
package kd.bd.mpdm.mservice.dtx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.DtxRetryContext;

public class ProjectMaterialReqOffSetDtxImplTest extends TestBase {
    static final String E = "pmts_offsetbill";

    /**
     * Each scheme gets a unique forward operation, and its backward operation is the same name
     * prefixed with "un". The method returns the forward one.
     */
    public static String scheme(boolean sync) {
        String op = "op" + id();
        sql("INSERT INTO t_mpdm_pmroffset (fid, fbizentity, fforwardop, fbackwardop, fissync, fentrykey, freqentity)"
                + " VALUES (?, 'pmts_offsetbill', ?, ?, ?, 'entryentity', 'pmts_projmatreq')", id(), op, "un" + op, sync);
        return op;
    }

    /**
     * One entry row at seq 1 for project p and material m, with the given base quantity.
     */
    public static long bill(long p, long m, int baseqty) {
        long bill = id();
        sql("INSERT INTO t_pmts_offsetbill VALUES (?)", bill);
        sql("INSERT INTO t_pmts_offsetbill_entryentity VALUES (?, ?, 1, ?, ?, ?)", id(), bill, p, m, baseqty);
        return bill;
    }

    /**
     * A requirement for project p and material m with a total quantity and the amount already
     * offset.
     */
    public static long req(long p, long m, int qty, int offset) {
        long req = id();
        sql("INSERT INTO t_pmts_projmatreq VALUES (?, ?, ?, ?, ?)", req, p, m, qty, offset);
        return req;
    }

    public static int offset(long req) {
        return ((Number) one("select foffsetqty as x from t_pmts_projmatreq where fid = ?", req)).intValue();
    }

    public static Object log(String col, long bill) {
        return one("select " + col + " as x from t_mpdm_pmroffsetlog where fbizbillid = ?", bill);
    }

    static void run(Long bill, String entity, String op, long time) throws Exception {
        CommonParam param = new CommonParam();
        // A null bill sends null billIds, which is one of the guard cases.
        param.put("billIds", bill == null ? null : Arrays.asList(bill));
        param.put("billnos", Arrays.asList("B"));
        param.put("entityName", entity);
        param.put("operateTime", time);
        param.put("operationKey", op);
        new ProjectMaterialReqOffSetDtxImpl().execute(param, null);
    }

    @Test
    void forwardOffsetsUpToOpenQtyAndBackwardTakesItBack() throws Exception {
        // Sync and async schemes must give the same results.
        for (boolean sync : new boolean[]{true, false}) {
            String op = scheme(sync);
            // Tracing bill qty 7: r1 is open 3-0=3 and goes to 3, leaving 4. r2 is open 4-1=3 and
            // goes to 4, leaving 1 unused. other has a different material and stays 0.
            long p = id(), m = id(), r1 = req(p, m, 3, 0), r2 = req(p, m, 4, 1), other = req(p, id(), 9, 0), bill = bill(p, m, 7);
            run(bill, E, op, 1000L);
            assertEquals(new Date(1000L), log("fbizoptime", bill));
            assertEquals(Arrays.asList(3, 4, 0), Arrays.asList(offset(r1), offset(r2), offset(other)));
            // The backward run returns r1 to 0 and r2 to its earlier 1, and records operateTime as
            // fbizreoptime.
            run(bill, E, "un" + op, 2000L);
            assertEquals(new Date(2000L), log("fbizreoptime", bill));
            assertEquals(Arrays.asList(0, 1), Arrays.asList(offset(r1), offset(r2)));
        }
    }

    @Test
    void guardsDoNothingAndBusinessErrorRaisesTheNoRetryFlag() throws Exception {
        String op = scheme(true);
        long bill = id();
        // An unknown operation, null ids and an empty entity name each return without writing a
        // log row.
        run(bill, E, "nosuchop", 1000L);
        run(null, E, op, 1000L);
        run(bill, "", op, 1000L);
        assertNull(log("fid", bill));
        // The bill id was never inserted, so the valid operation fails with a business error
        // carrying the no-retry code.
        KDBizException e = assertThrows(KDBizException.class, () -> run(bill, E, op, 1000L));
        assertEquals(KDTXUtils.NO_RETRY_CODE, e.getErrorCode().getCode());
        // isRetry is true only while retries remain.
        DtxRetryContext.setRetriesLeft(1);
        assertTrue(KDTXUtils.isRetry());
        DtxRetryContext.setRetriesLeft(0);
        assertFalse(KDTXUtils.isRetry());
    }
}
