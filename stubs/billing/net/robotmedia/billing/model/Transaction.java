/*
 * Stand-in for the Android Market billing library's transaction states; see BillingController.
 */
package net.robotmedia.billing.model;

public class Transaction {

	public enum PurchaseState { PURCHASED, REFUNDED }
}
