/*
 * Dispatches every message from a single shared MQ subscription by payload type, handing offset
 * messages to PMROffSetMqConsumer, which then decides whether to ack or deny.
 */
package kd.bd.mpdm.mservice.mq;

import kd.bd.mpdm.business.pmroffset.PMROffSetMsgInfo;
import kd.bd.mpdm.mservice.mq.consumer.PMROffSetMqConsumer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 分组任务MQ消费者（统一MQ Consumer，适用于全局只有一个consumer接收的情况）
 * 
 * <p>如果其他业务MQ也需要全局consumer接收，可在此类的onMessage中添加路由判断。
 * 
 * @see PMROffSetMqConsumer
 */
public class BatchTaskConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(BatchTaskConsumer.class);

    /**
     * MQ 消息处理
     * 
     * 统一消费者根据消息类型分发处理：
     * - PMROffSetMsgInfo → PMROffSetMqConsumer
     * - 其他类型 → 记录告警并确认消息
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        if(body instanceof PMROffSetMsgInfo) {
        	// A new handler per message is cheap because it keeps only static state.
        	PMROffSetMqConsumer pmrOffSetMqConsumer = new PMROffSetMqConsumer();
        	pmrOffSetMqConsumer.onMessage(body, messageId, resend, acker);
        }else {
        	logger.warn("MpdmMqConsumer收到未知类型消息, type={}, messageId={}", body == null ? "null" : body.getClass().getName(), messageId);
            // Unknown or null payloads are acked so the queue does not redeliver them.
            acker.ack(messageId);
        }
    }
}
