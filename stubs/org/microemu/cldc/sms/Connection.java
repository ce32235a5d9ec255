/*
 * Stand-in for the operator's SMS billing. MicroEmulator loads this class for sms:// addresses
 * (Connector.open). No operator is behind it: every message is refused as unpaid, unless a test's own
 * call to letThrough() lets the next one go.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static int paidMessages;

    /** Lets the next `count` messages through; only tests call it. */
    public static synchronized void letThrough(int count) {
        paidMessages = count;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Sms();
    }

    public void send(Message message) throws IOException {
        synchronized (Connection.class) {
            if (paidMessages <= 0) {
                throw new IOException("unpaid");
            }
            paidMessages--;
        }
    }

    public void close() {
    }

    private static final class Sms implements TextMessage, BinaryMessage {

        public void setPayloadText(String text) {
        }

        public void setPayloadData(byte[] data) {
        }
    }
}
