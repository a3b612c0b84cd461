/*
 * Process-wide fields, set when a push notification opens the app and read later, for instance by
 * GCMServerUtilities.
 */
package com.dorvira.android.utils;

/**
 * What the push notification that opened the app asked for.
 */
public class GCMUtilities {

	public static boolean notificationOpened;
	public static String campaignId = "";
	public static String notificationType;
	public static String recordingId;

}
