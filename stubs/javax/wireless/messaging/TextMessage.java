/*
 * Billing stand-in: part of the Wireless Messaging API reduced to what ShopMenu calls; see
 * Message.java.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
