/* Stand-in for the Wireless Messaging API (JSR 120): the connection an sms:// address opens. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR 120 also declares receive and listener methods.
 */
public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
