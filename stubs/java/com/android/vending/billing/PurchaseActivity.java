// Stands in for the Play store's purchase screen: no payment is taken, so every purchase ends canceled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sku and payload extras are never read.
		setResult(RESULT_CANCELED, new Intent().putExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_USER_CANCELED));
		finish();
	}
}
