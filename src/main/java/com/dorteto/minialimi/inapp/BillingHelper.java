package com.dorteto.minialimi.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Talks to the billing service for one screen. Results reach the listeners on the main thread.
 * A purchase that the purchase screen returns counts only when its signature verifies against
 * the app's public key.
 */
public class BillingHelper {
	public static final int RESPONSE_OK = BillingService.RESULT_OK;

	public interface SetupListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface InventoryListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface ConsumeListener {
	}

	private final Context context;
	private final String publicKey;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	public BillingHelper(Context context, String publicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	public void startSetup(final SetupListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (disposed) return;
				int response = BillingService.isBillingSupported(context.getPackageName());
				listener.onIabSetupFinished(new IabResult(response,
						response == RESPONSE_OK ? "Setup successful." : "Billing unavailable (response: " + response + ")"));
			}
		});
	}

	public void queryInventoryAsync(final InventoryListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (disposed) return;
				Inventory inventory = new Inventory();
				for (String sku : BillingService.getOwnedSkus(context.getPackageName())) {
					inventory.addPurchase(new Purchase(sku));
				}
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener, String payload) {
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		act.startActivityForResult(BillingService.getBuyIntent(act, sku, payload), requestCode);
	}

	/**
	 * Hands the purchase screen's result to the pending purchase listener. False when the result
	 * is not that of a purchase started here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;

		int response = data == null ? BillingService.RESULT_USER_CANCELED
				: data.getIntExtra(BillingService.RESPONSE_CODE, RESPONSE_OK);
		if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
			if (response == RESPONSE_OK) response = BillingService.RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed (response: " + response + ")"), null);
			return true;
		}
		String purchaseData = data.getStringExtra(BillingService.PURCHASE_DATA);
		String signature = data.getStringExtra(BillingService.PURCHASE_SIGNATURE);
		if (purchaseData == null || signature == null || !verify(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(-1, "Signature verification failed."), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(new JSONObject(purchaseData).getString("productId"));
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(-1, "Failed to parse purchase data."), null);
		}
		return true;
	}

	private boolean verify(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	public void dispose() {
		disposed = true;
		purchaseListener = null;
	}
}
