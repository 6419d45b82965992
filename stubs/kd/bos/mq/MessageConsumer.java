// Stand-in for the platform: a queue consumer, named for its queue in the resource mq.properties.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
