/*
 * Reports whether the device has an active network that is connected at the moment of the call.
 */
package com.dorvira.android.model.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectionDetector
{
	private final Context mContext;

	ConnectionDetector(Context context)
	{
		mContext = context;
	}

	boolean hasConnection()
	{
		NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the info is null, which counts as no connection.
		return info != null && info.isConnected();
	}
}
