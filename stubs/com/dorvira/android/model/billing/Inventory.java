// Stand-in for Google Play in-app billing: what the user owns (nothing) and the products' details.
package com.dorvira.android.model.billing;

public class Inventory
{
	private final String mPrice;

	Inventory(String price)
	{
		mPrice = price;
	}

	public Purchase getPurchase(String sku)
	{
		// This is always null here, while the real Inventory returns the owned purchase.
		return null;
	}

	/**
	 * null unless a test made billing answer paid.
	 */
	public SkuDetails getSkuDetails(String sku)
	{
		return mPrice != null ? new SkuDetails(mPrice) : null;
	}
}
