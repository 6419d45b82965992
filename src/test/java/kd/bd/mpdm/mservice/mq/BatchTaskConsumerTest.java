/*
 * Feeds BatchTaskConsumer.onMessage several message bodies and records through a MessageAcker
 * whether each was acked or denied. It uses ProjectMaterialReqOffSetDtxImplTest's helpers (scheme,
 * req, bill, offset, log) to set up a requirement and a bill that offsets against it. msg pairs
 * each message with a t_mpdm_pmroffsetlog row holding its retry count in ftimes.
 */
package kd.bd.mpdm.mservice.mq;

import static kd.bd.mpdm.mservice.dtx.ProjectMaterialReqOffSetDtxImplTest.*;
import static org.junit.jupiter.api.Assertions.*;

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

    private void consume(Object body) {
        new BatchTaskConsumer().onMessage(body, "m", false, new MessageAcker() {
            public void ack(String id) { answers.add("ack"); }
            public void deny(String id) { answers.add("deny"); }
        });
    }

    private static PMROffSetMsgInfo msg(long bill, int times) {
        // The message comes from the scheme log lookup for pmts_offsetbill; the log row is matched
        // on form, bill id and operate time 1000 ms.
        PMROffSetMsgInfo msg = PMROffSetSchemeResolver.querySchemeLog("pmts_offsetbill", scheme(false));
        msg.setBillId(bill);
        msg.setOperateTime(1000L);
        sql("INSERT INTO t_mpdm_pmroffsetlog (fid, fbizform, fbizbillid, fbizoptime, ftimes) VALUES (?, 'pmts_offsetbill', ?, ?, ?)",
                id(), bill, new Date(1000L), times);
        return msg;
    }

    @Test
    void goodMessageIsExecutedBadOnesAckedSystemErrorDeniedUntilFiveTimes() {
        long p = id(), m = id(), r = req(p, m, 5, 0), bill = bill(p, m, 2), gone = id(), failing = id();
        consume(msg(bill, 3));
        consume(new PMROffSetMsgInfo());
        consume("text");
        consume(msg(gone, 3));
        PMROffSetMsgInfo msg = msg(failing, 4);
        msg.setLogEntryTable("t_no_such_table");
        consume(msg);
        consume(msg);
        // In order: the good message, an empty PMROffSetMsgInfo, a plain String and a bill that
        // does not exist are all acked. The failing message, with ftimes 4, is denied once, which
        // raises ftimes to 5; the same message is acked the second time because it has reached
        // five.
        assertEquals("[ack, ack, ack, ack, deny, ack]", answers.toString());
        assertEquals(2, offset(r));
        // A successful run resets the bill's retry count to 0.
        assertEquals(0, log("ftimes", bill));
        assertNotNull(log("floginfo", gone));
        // The missing bill gets an error text, but its count stays at 3, since the message was
        // acked without a retry.
        assertEquals(3, log("ftimes", gone));
        assertEquals(5, log("ftimes", failing));
        assertNotNull(log("floginfo", failing));
    }
}
