/*
 * Sends the controller's payload over a wireless messaging connection, as a text message in mode 0
 * or a binary message in mode 1, and records progress in the shared static Controller.status. The
 * status moves 2 after opening, 3 once the message is built, 4 after sending and 5 on any failure.
 */
package jdev;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

final class MessageSender implements Runnable {

	private Controller controller;

	MessageSender(Controller controller) {
		this.controller = controller;
	}

	public final void run() {
		TextMessage textMessage = null;
		BinaryMessage binaryMessage = null;

		// Any other mode sends nothing and leaves the status as it was.
		switch (Controller.mode()) {
			case 0:
			case 1:
				MessageConnection messageConnection = null;
				try {
					messageConnection = (MessageConnection) Connector.open(Controller.address(controller));

					Controller.status = 2;
					if (Controller.mode() == 0) {
						textMessage = (TextMessage) messageConnection.newMessage("text");
						textMessage.setPayloadText(Controller.payload(controller));

						Controller.status = 3;

						Controller.showStatus("[正在发送...]");

						messageConnection.send(textMessage);
						Controller.status = 4;
					} else if (Controller.mode() == 1) {
						binaryMessage = (BinaryMessage) messageConnection.newMessage("binary");
						// getBytes encodes with the platform default charset.
						binaryMessage.setPayloadData(Controller.payload(controller).getBytes());
						Controller.status = 3;

						Controller.showStatus("[正在发送...]");

						messageConnection.send(binaryMessage);
						Controller.status = 4;
					}
				} catch (Exception e) {
					// Failures from open, newMessage or send all land here, and the finally block
					// still closes the connection.
					Controller.status = 5;
				} finally {
					if (messageConnection != null) {
						try {
							messageConnection.close();
						} catch (Exception e) {
						}
					}
				}
				break;
		}

		// A status left at 1, 2 or 3 becomes -5, -6 or -7, while 4, 5 and other values are kept.
		if (Controller.status > 0) {
			switch (Controller.status) {
				case 1:
					Controller.status = -5;
					break;
				case 2:
					Controller.status = -6;
					break;
				case 3:
					Controller.status = -7;
					break;
			}
		}
	}
}
