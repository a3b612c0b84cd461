// Stand-in for Google Play in-app billing: a purchase, as only a test makes one.
package com.dorvira.android.model.billing;

public class Purchase
{
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String developerPayload, String originalJson, String signature)
	{
		// The payload is given directly, not parsed from originalJson.
		mDeveloperPayload = developerPayload;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
