// Stand-in for the platform: the consumer's answer to one delivery.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);
}
