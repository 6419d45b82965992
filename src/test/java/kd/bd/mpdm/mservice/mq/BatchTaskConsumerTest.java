package kd.bd.mpdm.mservice.mq;

import static kd.bd.mpdm.mservice.dtx.ProjectMaterialReqOffSetDtxImplTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.business.pmroffset.PMROffSetMsgInfo;
import kd.bd.mpdm.business.pmroffset.PMROffSetSchemeResolver;
import kd.bos.mq.MessageAcker;

public class BatchTaskConsumerTest extends TestBase {
    private final List<String> answers = new ArrayList<>();
    private final MessageAcker acker = new MessageAcker() {
        public void ack(String id) { answers.add("ack"); }
        public void deny(String id) { answers.add("deny"); }
    };

    /** A forward message of a queued scheme; the bill's log row has ftimes 3. */
    private static PMROffSetMsgInfo msg(long bill) {
        PMROffSetMsgInfo msg = PMROffSetSchemeResolver.querySchemeLog("pmts_offsetbill", scheme(false));
        msg.setBillId(bill);
        msg.setOperateTime(1000L);
        sql("INSERT INTO t_mpdm_pmroffsetlog (fid, fbizform, fbizbillid, fbizoptime, ftimes) VALUES (?, 'pmts_offsetbill', ?, ?, 3)",
                id(), bill, new Date(1000L));
        return msg;
    }

    @Test
    void goodMessageIsExecutedClearedAndAcked() {
        long p = id(), m = id(), r = req(p, m, 5, 0), bill = bill(p, m, 2);
        new BatchTaskConsumer().onMessage(msg(bill), "m", false, acker);
        assertEquals(new BigDecimal(2), offset(r));
        assertEquals(0, log("ftimes", bill));
        assertEquals("[ack]", answers.toString());
    }

    @Test
    void incompleteUnknownAndBusinessErrorMessagesAreAcked() {
        PMROffSetMsgInfo incomplete = msg(id());
        incomplete.setDirection(null);
        new BatchTaskConsumer().onMessage(incomplete, "m", false, acker);
        new BatchTaskConsumer().onMessage("text", "m", false, acker);
        long gone = id();
        new BatchTaskConsumer().onMessage(msg(gone), "m", false, acker);
        assertEquals("[ack, ack, ack]", answers.toString());
        assertTrue(((String) log("floginfo", gone)).contains(String.valueOf(gone)));
        assertEquals(3, log("ftimes", gone));
    }

    @Test
    void systemErrorIsDeniedUntilFiveTimesThenAcked() {
        long bill = id();
        PMROffSetMsgInfo msg = msg(bill);
        msg.setLogEntryTable("t_no_such_table");
        for (int i = 0; i < 3 && !answers.contains("ack"); i++) {
            new BatchTaskConsumer().onMessage(msg, "m", i > 0, acker);
        }
        assertEquals("[deny, deny, ack]", answers.toString());
        assertEquals(5, log("ftimes", bill));
        assertNotNull(log("floginfo", bill));
    }
}
