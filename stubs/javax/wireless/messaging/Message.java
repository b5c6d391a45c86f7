/*
 * Billing stand-in: the Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves, reduced to what ShopMenu calls. No SMS connection exists behind it, so every purchase
 * stays unpaid.
 */
package javax.wireless.messaging;

public interface Message {
}
