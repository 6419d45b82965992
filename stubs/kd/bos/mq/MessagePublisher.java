// Stand-in for the platform: publishes to a queue and delivers synchronously to the consumer that mq.properties names for it.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.UUID;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessagePublisher {
    private static final Log logger = LogFactory.getLog(MessagePublisher.class);
    private static final int MAX_DELIVERIES = 10;

    private final String queue;

    public MessagePublisher(String queue) {
        this.queue = queue;
    }

    /**
     * Hands a serialized copy to a new consumer, again (resend=true) after a deny or an exception,
     * until an ack, an answer-less delivery or MAX_DELIVERIES.
     */
    public void publish(Object message) {
        String messageId = UUID.randomUUID().toString();
        try {
            Properties p = new Properties();
            try (InputStream in = MessagePublisher.class.getClassLoader().getResourceAsStream("mq.properties")) {
                if (in != null) {
                    p.load(in);
                }
            }
            String consumer = p.getProperty(queue);
            if (consumer == null) {
                throw new KDException(new ErrorCode("mq.queue", "no consumer for queue %s"), queue);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            for (int i = 0; i < MAX_DELIVERIES; i++) {
                final boolean[] answer = new boolean[2]; // [0] ack, [1] deny
                MessageAcker acker = new MessageAcker() {
                    public void ack(String id) {
                        answer[0] = true;
                    }

                    public void deny(String id) {
                        answer[1] = true;
                    }
                };
                Object body = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
                MessageConsumer c = (MessageConsumer) Class.forName(consumer.trim()).newInstance();
                try {
                    c.onMessage(body, messageId, i > 0, acker);
                } catch (RuntimeException e) {
                    logger.error("consumer of queue " + queue + " failed on message " + messageId, e);
                    answer[1] = true;
                }
                if (answer[0] || !answer[1]) {
                    return;
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("mq.publish", "publishing to queue %s failed: %s"), queue, e);
        }
        logger.warn("message {} of queue {} dropped after {} deliveries", messageId, queue, MAX_DELIVERIES);
    }
}
