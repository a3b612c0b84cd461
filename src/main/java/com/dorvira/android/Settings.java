package com.dorvira.android;

public class Settings
{
	/**
	 * The Google Play licence key of the app, given to IabHelper.
	 */
	public static final String inAppLicense = "";
}
