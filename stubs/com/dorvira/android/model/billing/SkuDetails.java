// Stand-in for Google Play in-app billing: a product's details.
package com.dorvira.android.model.billing;

public class SkuDetails
{
	private final String mPrice;

	SkuDetails(String price)
	{
		// The price is given, not parsed.
		mPrice = price;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
