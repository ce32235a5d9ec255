/* Stand-in for the Wireless Messaging API (JSR 120): a text SMS. */
package javax.wireless.messaging;

/**
 * JSR 120 also declares getPayloadText.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
