/*
 * Stand-in for the Android Market billing library (net.robotmedia.billing), which no package
 * registry serves. It holds only the members the app calls and answers unpaid: nothing is ever
 * purchased.
 */
package net.robotmedia.billing;

import android.content.Context;

public class BillingController {

	public enum BillingStatus { SUPPORTED, UNSUPPORTED }

	public static boolean isPurchased(Context context, String itemId) {
		return false;
	}
}
