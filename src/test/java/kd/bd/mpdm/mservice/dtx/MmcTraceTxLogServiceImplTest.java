/*
 * Tests buildQueryKeys. Every bill gives entity#id, the id and the bill number. An entity with an
 * expression in t_mpdm_dtxlogcfg also gets one key per entry row, from evaluating that expression
 * on the row.
 */
package kd.bd.mpdm.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;

class MmcTraceTxLogServiceImplTest extends TestBase {

    @Test
    void keysOfPkBillnoAndFormulaPerEntryRow() {
        long o = id(), s = id(), c = id();
        sql("insert into t_pom_mftorder (fid, fbillno) values (?, ?)", o, "MO" + o);
        sql("insert into t_pom_mftorder_treeentryentity (fentryid, fid, fseq, fqty) values (?, ?, 1, 2), (?, ?, 2, 3.5)", id(), o, id(), o);
        // Configures pom_mftorder with an expression that joins billno, "/" and qty by &.
        sql("insert into t_mpdm_dtxlogcfg values (?, 'pom_mftorder')", c);
        sql("insert into t_mpdm_dtxlogcfg_entry values (?, ?, 1, ?)", id(), c, "{\"expression\":\"billno & '/' & qty\"}");
        sql("insert into t_pom_mftstock (fid, fbillno) values (?, ?)", s, "ST" + s);
        MmcTraceTxLogServiceImpl svc = new MmcTraceTxLogServiceImpl();
        // The two entry rows with qty 2 and 3.5 add MO<id>/2 and MO<id>/3.5.
        assertEquals(new HashSet<>(Arrays.asList("pom_mftorder#" + o, "" + o, "MO" + o, "MO" + o + "/2", "MO" + o + "/3.5")),
                svc.buildQueryKeys(o, "pom_mftorder"));
        // pom_mftstock has no config, so only the three basic keys come back.
        assertEquals(new HashSet<>(Arrays.asList("pom_mftstock#" + s, "" + s, "ST" + s)), svc.buildQueryKeys(s, "pom_mftstock"));
    }
}
