// Stand-in for the platform: publishes to a queue and delivers synchronously to the consumer that mq.properties names for it.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessagePublisher {
    private static final Log logger = LogFactory.getLog(MessagePublisher.class);
    /** Deliveries of one message at most (the first plus redeliveries after deny). */
    private static final int MAX_DELIVERIES = 10;

    private final String queue;

    public MessagePublisher(String queue) {
        this.queue = queue;
    }

    /**
     * Copies the message through Java serialization and hands each copy to a new consumer
     * instance: first with resend=false, again with resend=true after a deny (or a thrown
     * exception), until an ack, an answer-less delivery or the delivery limit.
     */
    public void publish(Object message) {
        Class<?> consumerClass = findConsumerClass();
        byte[] bytes = serialize(message);
        String messageId = UUID.randomUUID().toString();
        for (int i = 0; i < MAX_DELIVERIES; i++) {
            final boolean[] answer = new boolean[2]; // [0] ack, [1] deny
            MessageAcker acker = new MessageAcker() {
                @Override
                public void ack(String id) {
                    answer[0] = true;
                }

                @Override
                public void deny(String id) {
                    answer[1] = true;
                }
            };
            Object body = deserialize(bytes);
            try {
                MessageConsumer consumer = (MessageConsumer) consumerClass.newInstance();
                consumer.onMessage(body, messageId, i > 0, acker);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new KDException(e, new ErrorCode("mq.consumer", "cannot create consumer %s"), consumerClass.getName());
            } catch (RuntimeException e) {
                logger.error("consumer of queue " + queue + " failed on message " + messageId, e);
                answer[1] = true;
            }
            if (answer[0] || !answer[1]) {
                return;
            }
        }
        logger.warn("message {} of queue {} dropped after {} deliveries", messageId, queue, MAX_DELIVERIES);
    }

    private Class<?> findConsumerClass() {
        ClassLoader cl = loader();
        try {
            Enumeration<URL> urls = cl.getResources("mq.properties");
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
                String cls = p.getProperty(queue);
                if (cls != null && !cls.trim().isEmpty()) {
                    return Class.forName(cls.trim(), true, cl);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("mq.queue", "no consumer for queue %s"), queue);
        }
        throw new KDException(new ErrorCode("mq.queue", "no consumer for queue %s"), queue);
    }

    private static byte[] serialize(Object message) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(message);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("mq.serialize", "message cannot be serialized: %s"), e.getMessage());
        }
        return bos.toByteArray();
    }

    private static Object deserialize(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, loader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("mq.deserialize", "message cannot be read: %s"), e.getMessage());
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : MessagePublisher.class.getClassLoader();
    }
}
