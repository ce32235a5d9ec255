/* Stand-in for the Wireless Messaging API (JSR 120): a binary SMS. */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

    void setPayloadData(byte[] data);
}
