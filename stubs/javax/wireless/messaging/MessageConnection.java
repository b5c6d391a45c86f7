/*
 * Billing stand-in: part of the Wireless Messaging API reduced to what ShopMenu calls; see
 * Message.java. Connector.open("sms://...") finds no such connection here, so a purchase always
 * fails and nothing is unlocked.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
