package com.dorvira.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvira.android.R;
import com.dorvira.android.api.DorviRaApi;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.ShareUtils;

/**
 * The hub the app returns to. Its children are started with FINISH_RESULT as request code, so a
 * child going home (result FINISH_RESULT, or the "close" flag) ends here, where the flag is cleared on resume.
 */
public class MenuActivity extends DorviRaActivity
{
	private static final int FINISH_RESULT = 10;

	private boolean isSharingApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		open(R.id.menu_record, DorviRaApi.getMyTracksModule(this));
		open(R.id.menu_listen, DorviRaApi.getListenModule(this));
		open(R.id.menu_store, DorviRaApi.getStoreModule(this));
		open(R.id.menu_help, new Intent(this, AboutActivity.class).putExtra("mode", "help"));
		open(R.id.textabout, new Intent(this, AboutActivity.class).putExtra("mode", "about"));
		open(R.id.user_icon, new Intent(this, SettingsActivity.class));

		findViewById(R.id.menu_share).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				isSharingApp = true;
				DialogUtils.showShareChoiceDialog(MenuActivity.this);
			}
		});
	}

	private void open(int button, final Intent intent)
	{
		findViewById(button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(intent, FINISH_RESULT);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Home is reached, with or without a result: the one-shot "close" flag has done its job.
		getSharedPreferences("dorvira_user_prefs", MODE_PRIVATE).edit().putBoolean("close", false).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (isSharingApp)
		{
			isSharingApp = false;
			if (data != null) ShareUtils.facebookCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}
}
