/*
 * Lists six in-app purchase items, each a row layout whose title, description and icon are set in
 * onCreate, and keeps every row hidden until the billing helper finishes setup and an inventory
 * query reports which items are already owned. Owned items stay hidden, unowned ones are shown,
 * and the shared preference flag isPremium is rewritten to say whether any item is owned. Tapping
 * a shown row records its sku in pendingSku, locks further taps and starts a purchase flow; a
 * successful result for that same sku triggers a second inventory query whose success sets
 * isPremium to true. onActivityResult passes each returned result to the helper and unlocks taps
 * again.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.inapp.BillingHelper;
import com.dorteto.minialimi.inapp.IabResult;
import com.dorteto.minialimi.inapp.Inventory;
import com.dorteto.minialimi.inapp.Purchase;
import com.dorteto.minialimi.utils.Toaster;
import com.google.android.gms.analytics.Tracker;

public class MyInAppItemActivity extends Activity {

	private MiniApplication app;
	private Tracker tracker;
	
	private LinearLayout removeAdsBasicLayout;
	private LinearLayout removeAdsPlusLayout;
	private LinearLayout removeAdsSponsorLayout;
	private LinearLayout removeAdsDonateLayout;
	private LinearLayout removeAdsPatronLayout;
	private LinearLayout lifetimeLayout;
	
	/**
	 * Each sku is used both to launch its row's purchase and to look up that row's ownership in
	 * the inventory, so changing one string changes both.
	 */
	private String skuBasic = "item_a";
	private String skuPlus = "item_b";
	private String skuSponsor = "item_c";
	private String skuDonate = "item_d";
	private String skuPatron = "item_e";
	private String skuLifetime = "item_z";
	
	/**
	 * Sku of the purchase most recently launched; a finished purchase is acted on only when its
	 * sku equals this value, so a result for any other item is ignored.
	 */
	private String pendingSku = "";
	
	// Blocks a new purchase flow until the previous one has returned a result
	private boolean purchaseEnabled = true;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.inapp_activity);
		
		app = (MiniApplication) getApplication();
		tracker = app.getTracker();
		
		// Each of the six blocks fills the same child ids (tv_text1 with the title and price,
		// tv_text2 with the description, iv_image2 with the icon) inside its own row layout.
		removeAdsBasicLayout = (LinearLayout) findViewById(R.id.layout1);
		((TextView)removeAdsBasicLayout.findViewById(R.id.tv_text1)).setText("광고제거(4,500원)");
		((TextView)removeAdsBasicLayout.findViewById(R.id.tv_text2)).setText("평생 광고가 제거됩니다. 개발자가 춤을춥니다!!");
		((ImageView)removeAdsBasicLayout.findViewById(R.id.iv_image2)).setBackgroundResource(R.drawable.ic_launcher);
		
		removeAdsPlusLayout = (LinearLayout) findViewById(R.id.layout2);
		((TextView)removeAdsPlusLayout.findViewById(R.id.tv_text1)).setText("광고제거 및 후원(8,000원)");
		((TextView)removeAdsPlusLayout.findViewById(R.id.tv_text2)).setText("평생 광고가 제거되며, 개발자에게 라면값을 제공합니다.후르릅 ^ㅠ^");
		((ImageView)removeAdsPlusLayout.findViewById(R.id.iv_image2)).setBackgroundResource(R.drawable.ic_launcher);
		
		removeAdsSponsorLayout = (LinearLayout) findViewById(R.id.layout3);
		((TextView)removeAdsSponsorLayout.findViewById(R.id.tv_text1)).setText("광고제거 및 후원(15,000원)");
		((TextView)removeAdsSponsorLayout.findViewById(R.id.tv_text2)).setText("평생 광고가 제거되며, 개발자에게 아메리카노를 한잔 제공합니다. 잘마시겠습니다!");
		((ImageView)removeAdsSponsorLayout.findViewById(R.id.iv_image2)).setBackgroundResource(R.drawable.ic_launcher);
		
		removeAdsDonateLayout = (LinearLayout) findViewById(R.id.layout4);
		((TextView)removeAdsDonateLayout.findViewById(R.id.tv_text1)).setText("광고제거 및 후원(30,000원)");
		((TextView)removeAdsDonateLayout.findViewById(R.id.tv_text2)).setText("평생 광고가 제거되며, 개발자의 한끼 밥값을 제공합니다. 너무 든든하네요!!");
		((ImageView)removeAdsDonateLayout.findViewById(R.id.iv_image2)).setBackgroundResource(R.drawable.ic_launcher);
		
		removeAdsPatronLayout = (LinearLayout) findViewById(R.id.layout5);
		((TextView)removeAdsPatronLayout.findViewById(R.id.tv_text1)).setText("부자들만 이용하세요(99,000원)");
		((TextView)removeAdsPatronLayout.findViewById(R.id.tv_text2)).setText("평생 광고가 제거되며, 불쌍한 개발자에게 거액을 기부합니다. 참 돈이 많으시군요? 하지만 아무도 이 상품을 구매하지 않았다고 한다...");
		((ImageView)removeAdsPatronLayout.findViewById(R.id.iv_image2)).setBackgroundResource(R.drawable.ic_launcher);
		
		lifetimeLayout = (LinearLayout) findViewById(R.id.layout6);
		((TextView)lifetimeLayout.findViewById(R.id.tv_text1)).setText("이앱으로 생명을 구한자의 기부(330,000원)");
		((TextView)lifetimeLayout.findViewById(R.id.tv_text2)).setText("이앱으로 괴로움으로부터 벗어나셨나요? 밀당에 성공하셨나요? 생명이 연장되셨나요?개발자에게 감사의 표시는 어떨런지요^^, 광고제거는 덤입니다.");
		((ImageView)lifetimeLayout.findViewById(R.id.iv_image2)).setBackgroundResource(R.drawable.ic_launcher);
		
		// All rows start hidden and only inventoryListener makes them visible, so no row can be
		// tapped before setup and the first inventory query have succeeded, and none shows at all
		// if either fails.
		removeAdsBasicLayout.setVisibility(View.GONE);
		removeAdsPlusLayout.setVisibility(View.GONE);
		removeAdsSponsorLayout.setVisibility(View.GONE);
		removeAdsDonateLayout.setVisibility(View.GONE);
		removeAdsPatronLayout.setVisibility(View.GONE);
		lifetimeLayout.setVisibility(View.GONE);
		
		// The six handlers differ only in the sku: ignore the tap while a flow is pending,
		// remember the sku, lock, then launch with the same 10001 value each time. billingHelper
		// is assigned later in onCreate, before any row can be visible.
		removeAdsBasicLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!purchaseEnabled) return;
				// pendingSku and the lock are set before launching so the result of this flow is
				// compared against this row's sku and a second tap cannot start another flow.
				pendingSku = skuBasic;
				purchaseEnabled = false;
				billingHelper.launchPurchaseFlow(MyInAppItemActivity.this, skuBasic, 10001, purchaseListener, "token");
			}
		});
		
		removeAdsPlusLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!purchaseEnabled) return;
				pendingSku = skuPlus;
				purchaseEnabled = false;
				billingHelper.launchPurchaseFlow(MyInAppItemActivity.this, skuPlus, 10001, purchaseListener, "token");
			}
		});
		
		removeAdsSponsorLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!purchaseEnabled) return;
				pendingSku = skuSponsor;
				purchaseEnabled = false;
				billingHelper.launchPurchaseFlow(MyInAppItemActivity.this, skuSponsor, 10001, purchaseListener, "token");
			}
		});
		
		removeAdsDonateLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!purchaseEnabled) return;
				pendingSku = skuDonate;
				purchaseEnabled = false;
				billingHelper.launchPurchaseFlow(MyInAppItemActivity.this, skuDonate, 10001, purchaseListener, "token");
			}
		});
		
		removeAdsPatronLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!purchaseEnabled) return;
				pendingSku = skuPatron;
				purchaseEnabled = false;
				billingHelper.launchPurchaseFlow(MyInAppItemActivity.this, skuPatron, 10001, purchaseListener, "token");
			}
		});
		
		lifetimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!purchaseEnabled) return;
				pendingSku = skuLifetime;
				purchaseEnabled = false;
				billingHelper.launchPurchaseFlow(MyInAppItemActivity.this, skuLifetime, 10001, purchaseListener, "token");
			}
		});

		
		// Setup runs asynchronously; the inventory is queried only when it succeeds, and on
		// failure nothing further happens, leaving every row hidden.
		billingHelper = new BillingHelper(MyInAppItemActivity.this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		billingHelper.startSetup(new BillingHelper.SetupListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					billingHelper.queryInventoryAsync(inventoryListener);
				}
			}
		});
		
	}
	
	/**
	 * Runs after setup: sets each row's visibility from ownership and stores the outcome in the
	 * isPremium preference that SplashActivity reads at startup.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure the rows keep their current visibility and the stored flag is left
			// unchanged.
			if (result.isFailure()) {
				Toaster.showCustomToast(MyInAppItemActivity.this, "결제확인실패", Toast.LENGTH_LONG);
			} else {
				Purchase basicPurchase = inventory.getPurchase(skuBasic);
				Purchase plusPurchase = inventory.getPurchase(skuPlus);
				Purchase sponsorPurchase = inventory.getPurchase(skuSponsor);
				Purchase donatePurchase = inventory.getPurchase(skuDonate);
				Purchase patronPurchase = inventory.getPurchase(skuPatron);
				Purchase lifetimePurchase = inventory.getPurchase(skuLifetime);
				
				// isPremium turns true if any one of the six skus has a purchase; for example,
				// owning only skuPlus hides that row, shows the other five and stores true.
				boolean isPremium = false;

				if (basicPurchase == null) {
					removeAdsBasicLayout.setVisibility(View.VISIBLE);
				} else {
					removeAdsBasicLayout.setVisibility(View.GONE);
					isPremium = true;
				}
				if (plusPurchase == null) {
					removeAdsPlusLayout.setVisibility(View.VISIBLE);
				} else {
					removeAdsPlusLayout.setVisibility(View.GONE);
					isPremium = true;
				}
				if (sponsorPurchase == null) {
					removeAdsSponsorLayout.setVisibility(View.VISIBLE);
				} else {
					removeAdsSponsorLayout.setVisibility(View.GONE);
					isPremium = true;
				}
				if (donatePurchase == null) {
					removeAdsDonateLayout.setVisibility(View.VISIBLE);
				} else {
					removeAdsDonateLayout.setVisibility(View.GONE);
					isPremium = true;
				}
				if (patronPurchase == null) {
					removeAdsPatronLayout.setVisibility(View.VISIBLE);
				} else {
					removeAdsPatronLayout.setVisibility(View.GONE);
					isPremium = true;
				}
				if (lifetimePurchase == null) {
					lifetimeLayout.setVisibility(View.VISIBLE);
				} else {
					lifetimeLayout.setVisibility(View.GONE);
					isPremium = true;
				}

				// Both branches write the flag, so when nothing is owned a previously stored true
				// is reset to false; commit writes it before returning.
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				if (isPremium) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("isPremium", true);
					editor.commit();
					Toaster.showCustomToast(MyInAppItemActivity.this, "프리미엄 고객이십니다.", Toast.LENGTH_LONG);
				} else {
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("isPremium", false);
					editor.commit();
				}
			}
		}
	};
	
	/**
	 * Called when a purchase flow ends. A failure shows the helper's message; a success for the
	 * sku in pendingSku starts another inventory query answered by consumeListener, and a success
	 * for any other sku does nothing.
	 */
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				Toaster.showCustomToast(MyInAppItemActivity.this, "결제실패 : " + result.getMessage(), Toast.LENGTH_LONG);
			} else {
				if (info.getSku().equals(pendingSku)) {
					billingHelper.queryInventoryAsync(consumeListener);
				}
			}
		}
	};
	
	/**
	 * Any successful query stores isPremium as true without looking at the inventory, and row
	 * visibility is not recomputed here, so the bought row stays visible until inventoryListener
	 * runs again on a new onCreate.
	 */
	BillingHelper.InventoryListener consumeListener = new BillingHelper.InventoryListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Toaster.showCustomToast(MyInAppItemActivity.this, "결제실패 : " + result.getMessage(), Toast.LENGTH_LONG);
			} else {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isPremium", true);
				editor.commit();
				Toaster.showCustomToast(MyInAppItemActivity.this, "결재완료, 프리미엄 고객이십니다.", Toast.LENGTH_LONG);
			}
		}
	};
	
	BillingHelper billingHelper;
	BillingHelper.ConsumeListener emptyListener = new BillingHelper.ConsumeListener() {};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the first look at every result; only results it does not handle go to
		// the default implementation.
		if (! billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
        }
		
        // Reset for every result, handled or not, so a cancelled or failed flow also unlocks the
        // rows.
        purchaseEnabled = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field is cleared after dispose so the helper is disposed only once.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}
}
