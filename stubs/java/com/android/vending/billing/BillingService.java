// Stands in for the Play billing service: it answers unpaid; only a test's own grantPurchaseForTest call makes it report a purchase.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	/** Extras of the purchase screen's result. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String PURCHASE_DATA = "PURCHASE_DATA";
	public static final String PURCHASE_SIGNATURE = "PURCHASE_SIGNATURE";

	private static final Set<String> owned = new LinkedHashSet<String>();

	private BillingService() {
	}

	public static int isBillingSupported(String packageName) {
		// Always OK, and the package name is ignored, whereas the Play billing service can report
		// billing as unavailable.
		return RESULT_OK;
	}

	/** The skus that the user owns. */
	public static synchronized List<String> getOwnedSkus(String packageName) {
		return new ArrayList<String>(owned);
	}

	/** The intent of the purchase screen, to be started for a result. */
	public static Intent getBuyIntent(Context context, String sku, String payload) {
		return new Intent(context, PurchaseActivity.class).putExtra("sku", sku).putExtra("payload", payload);
	}

	/** For tests only: the user owns sku from now on. */
	public static synchronized void grantPurchaseForTest(String sku) {
		owned.add(sku);
	}

	/** For tests only: the user owns nothing again. */
	public static synchronized void clearPurchasesForTest() {
		owned.clear();
	}
}
