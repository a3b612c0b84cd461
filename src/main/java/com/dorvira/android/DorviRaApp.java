package com.dorvira.android;

import android.app.Application;

public class DorviRaApp extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		DorviRaEngine.init(this);
	}
}
