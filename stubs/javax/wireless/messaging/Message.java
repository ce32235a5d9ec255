/* Stand-in for the Wireless Messaging API (JSR 120), which phones have and no served package gives. */
package javax.wireless.messaging;

public interface Message {
}
