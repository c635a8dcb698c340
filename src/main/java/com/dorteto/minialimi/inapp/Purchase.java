package com.dorteto.minialimi.inapp;

/**
 * An item that the user owns.
 */
public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
