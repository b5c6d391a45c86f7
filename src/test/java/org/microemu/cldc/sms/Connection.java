package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Test code alone: the emulator opens "sms://" through this class. A purchase is paid only while
 * a test sets paid; otherwise no connection opens, as on the billing stand-in.
 */
public class Connection implements org.microemu.cldc.ClosedConnection, MessageConnection, TextMessage {
    public static boolean paid;
    public static String sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String data) {
        sent = data;
    }

    public void send(Message message) {
    }

    public void close() {
    }
}
