// Stand-in for the platform: the consumer's answer to one delivery.
package kd.bos.mq;

public interface MessageAcker {
    /** Done with the message: it is not delivered again. */
    void ack(String messageId);

    /** Not done: the message is delivered again (resend = true). */
    void deny(String messageId);
}
