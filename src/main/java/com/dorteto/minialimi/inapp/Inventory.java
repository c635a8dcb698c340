package com.dorteto.minialimi.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that the billing service reports as owned, by sku.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** The purchase of sku, or null when the user does not own it. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
