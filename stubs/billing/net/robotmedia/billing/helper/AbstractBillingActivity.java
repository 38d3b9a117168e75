/*
 * Stand-in for the Android Market billing library's base activity; see BillingController. There
 * is no Market here: billing reports as supported, restoring finds no transactions, and every
 * purchase request ends unpaid with RESULT_USER_CANCELED.
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingActivity extends Activity {

	public abstract byte[] getObfuscationSalt();

	public abstract String getPublicKey();

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	public BillingController.BillingStatus checkBillingSupported() {
		onBillingChecked(true);
		return BillingController.BillingStatus.SUPPORTED;
	}

	public void restoreTransactions() {
	}

	public void requestPurchase(String itemId) {
		onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
	}
}
