// Stand-in for Google Play in-app billing (the IAB helper). It answers unpaid: setup fails with
// BILLING_UNAVAILABLE and nothing is owned or bought. Only a test's own call to answerPaid changes that.
package com.dorvira.android.model.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static Purchase sPurchase;
	private static String sPrice;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	/**
	 * For tests only: billing then answers paid, every purchase flow giving this purchase and every
	 * product this price. null answers unpaid again.
	 */
	public static void answerPaid(Purchase purchase, String price)
	{
		sPurchase = purchase;
		sPrice = price;
	}

	private static IabResult result()
	{
		return sPurchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "OK") : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable");
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(result());
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		listener.onQueryInventoryFinished(result(), new Inventory(sPrice));
	}

	/**
	 * querySkuDetails and moreSkus are ignored.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		listener.onQueryInventoryFinished(result(), new Inventory(sPrice));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
	{
		// Answers at once, unlike the real helper, which starts a purchase activity and reports
		// through handleActivityResult.
		listener.onIabPurchaseFinished(result(), sPurchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		listener.onConsumeFinished(purchase, result());
	}

	/**
	 * Always false, unlike the real helper, which returns true for its purchase request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
	}
}
