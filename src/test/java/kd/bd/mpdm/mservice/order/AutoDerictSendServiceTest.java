/*
 * Subscribes AutoDerictSendService to mpdm_autodirectsend and triggers it with a JSON payload. The
 * payload names pom_mftstock entry ids per org and a convert rule per org, both orgs using rule 7
 * to im_directdelbill. The test then sums the quantities of the generated bills per source bill
 * number and checks what handleEvent returns.
 */
package kd.bd.mpdm.mservice.order;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

class AutoDerictSendServiceTest extends TestBase {

    @Test
    void pushesEachOrgsEntriesThroughItsRule() {
        long mat = id(), s1 = id(), s2 = id(), e1 = id(), e2 = id(), e3 = id();
        sql("insert into t_pom_mftstock (fid, fbillno) values (?, 'S1'), (?, 'S2')", s1, s2);
        // S1 has entries with quantities 1, 2 and 4, but only e1 and e2 are sent, so its bill must
        // total 1 + 2 = 3, not 7; e3 of S2 gives 8.
        sql("insert into t_pom_mftstock_stockentry (fentryid, fid, fmaterial, fuseqty) values (?, ?, ?, 1), (?, ?, ?, 2),"
                + " (?, ?, ?, 4), (?, ?, ?, 8)", e1, s1, mat, e2, s1, mat, id(), s1, mat, e3, s2, mat);
        ConvertServiceHelper.registerRule(7, "im_directdelbill");
        AutoDerictSendService service = new AutoDerictSendService();
        EventServiceHelper.subscribe("mpdm_autodirectsend", service);
        EventServiceHelper.triggerEventSubscribe("mpdm_autodirectsend", "[{\"entityName\":\"pom_mftstock\",\"orgAndEntryIds\":"
                + "{\"1\":[" + e1 + "," + e2 + "],\"2\":[" + e3 + "]},\"orgIdAndRuleId\":{\"1\":7,\"2\":7}}]");
        String sum = "select sum(e.fuseqty) as x from t_im_directdelbill_billentry e join t_im_directdelbill h on h.fid = e.fid"
                + " where e.fmaterial = ? and h.fbillno = ? and h.fbillstatus = 'A'";
        assertEquals(3, ((Number) one(sum, mat, "S1")).intValue());
        assertEquals(8, ((Number) one(sum, mat, "S2")).intValue());
        // handleEvent returns the event's id even when the payload is an empty array or null.
        assertEquals(5L, service.handleEvent(new KDBizEvent(5L, "e", "[]")));
        assertEquals(6L, service.handleEvent(new KDBizEvent(6L, "e", null)));
    }
}
