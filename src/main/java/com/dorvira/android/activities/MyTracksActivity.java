/*
 * Lists the logged-in user's songs and reloads them on every resume. onCreate wires the home, help
 * and share controls, uses the action bar on Ice Cream Sandwich and later, and shows a loading
 * dialog. updateTrackList fetches songs into mSongs, and showTracks then either offers the store
 * or binds one adapter to the list. onActivityResult passes FINISH_RESULT back up, honours a
 * stored "close" flag, and sends share results to ShareUtils.
 */
package com.dorvira.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.dorvira.android.R;
import com.dorvira.android.abstractions.PlayableListActivity;
import com.dorvira.android.adapters.MyTracksAdapter;
import com.dorvira.android.api.DorviRaApi;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.ShareUtils;
import com.dorvira.android.utils.Utils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyTracksActivity extends PlayableListActivity
{

	private MyTracksAdapter adapter;
	
	private SongList mSongs = new SongList();
	private ListView mList = null;

	/**
	 * Result code that asks the caller to finish too. onActivityResult sends it back up, so a
	 * stack of screens unwinds.
	 */
	private static final int FINISH_RESULT = 10;

	private ImageView helpButton;
	private boolean isSharingApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Before Ice Cream Sandwich there is no action bar: the title bar is hidden and the
		// in-layout instruction tab stays. From Ice Cream Sandwich on, the tab is hidden and the
		// action bar is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
		}

		setContentView(R.layout.record_activity);

		// set home button
		ImageView homeBut = (ImageView)findViewById(R.id.home);
		
		homeBut.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	MyTracksActivity.this.setResult(FINISH_RESULT);
		    	finish();
		    }
		});
		
		// help button
		helpButton = (ImageView) findViewById(R.id.help);
		helpButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) 
		    {
		    	// show Help window
		    	Intent intent = new Intent(MyTracksActivity.this, AboutActivity.class);
		    	Bundle bundle = new Bundle();

		 		bundle.putString("mode", "HelpRecordStudio");

		 		intent.putExtras(bundle);
		    	startActivity(intent);        
		    	overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		    }
		});
		
		// set up tab bar bottom icon defs.	
		ImageView tabBarShareButton = (ImageView)findViewById(R.id.share_app);
		
		tabBarShareButton.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
				// The flag marks that the next activity result may come from the share flow.
				isSharingApp = true;
				DialogUtils.showShareChoiceDialog(MyTracksActivity.this);
		    }
		});
		
		RelativeLayout classicTab = (RelativeLayout) findViewById(R.id.instruction);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			classicTab.setVisibility(View.GONE);
			
			ActionBar actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle("My Tracks");
			actionBar.setSubtitle("Choose your track");
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_light_blue));
		}
		
		// The dialog stays up until showTracks runs or updateTrackList finds no user.
		showProgressDialog("Loading...");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return false;
		}
		else
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.general_menu, menu);
			return true;
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
		    case android.R.id.home:
		    {
		    	// app icon in action bar clicked; go home
		    	this.setResult(FINISH_RESULT);
		    	finish();
		        return true;
		    }		    
			case R.id.menu_help:
			{
				Intent intent = new Intent(this, AboutActivity.class);
		    	Bundle bundle = new Bundle();

		 		bundle.putString("mode", "HelpRecordStudio");

		 		intent.putExtras(bundle);
		    	startActivity(intent);
		        overridePendingTransition(R.anim.right_to_left2, R.anim.left_to_right2);  
		        return true;
		    }
			case R.id.menu_share:
			{
				isSharingApp = true;
				DialogUtils.showShareChoiceDialog(this);
				return true;
			}
			default:
			{
		        return super.onOptionsItemSelected(item);
			}
	    }
	}
		
	// get song list and populate it
	private void updateTrackList()
	{
		// The list is emptied and the adapter told before fetching, so a resume does not show
		// stale songs while new ones arrive.
		mSongs.clear();
		
		if (adapter!=null)
			adapter.notifyDataSetChanged();
		
		if(UserManager.isUserLoggedIn())
		{
			// Songs are fetched on the io scheduler but delivered on the main thread, so mSongs is
			// changed only there.
			UserManager.loggedInUser().fetchSongs(false).subscribeOn(Schedulers.io()).
		    observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Song>(){

				@Override
				public void onCompleted() {
					showTracks();
				}
	
				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					// On error, showTracks still runs with whatever songs arrived, which may be
					// none.
					showTracks();
				}
	
				@Override
				public void onNext(Song song)
				{
					mSongs.add(song);					
				}	    	  
		    });
			
		}
		else
			// Nothing is fetched without a user, so the loading dialog from onCreate goes now.
			hideAndDestroyProgressDialog();
	}
	
	@Override
	public void onResume() 
	{
		
		super.onResume();
		
		updateTrackList();
	}
	
 
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
				
		// The adapter's image thread and player are stopped, and the list is detached from the
		// adapter.
		if(adapter != null)
		{		
			adapter.mImageManager.stopThread();
			adapter.stopPlayer();
		}
		
		if (mList != null)
		{
			
			mList.setAdapter(null);
		}
		
		hideAndDestroyProgressDialog();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

	}

	@Override
	public void onBackPressed() 
	{
		
		// Back always opens MenuActivity and sets no result, unlike home, which returns
		// FINISH_RESULT.
		Intent i = new Intent(this,  MenuActivity.class); 
		startActivity(i);  
		finish();
	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	private void showTracks()
	{
		final String message = "You don't have tracks yet. You can downloads tracks from the store.";

		if(mSongs.isEmpty())
		{
			hideAndDestroyProgressDialog();
			// With a connection, OK opens the store module. Without one, only an OK dialog is
			// shown.
			if(Utils.checkInternetConnection(this))
			{
				Intent intent = DorviRaApi.getStoreModule(this);
				DialogUtils.showDialogAnsStartIntentOnOk(message, this, this, intent);
			}
			else
				DialogUtils.showDialogWithOkButton(message, this, true, this);
		}
		else
		{
			
			// mList is set only here, on a non-empty result. getViewAtPosition needs it, and it
			// stays null until songs load.
			mList = (ListView)findViewById(R.id.mylist);
			mList.setItemsCanFocus(false);
	
			// One adapter over mSongs serves every fetch, so onDestroy stops the image thread and
			// player of the only one there is.
			if (adapter == null)
				adapter = new MyTracksAdapter(this, mSongs);

			mList.setAdapter(adapter);

			hideAndDestroyProgressDialog();
		}
			
	}
	
	@Override
	public View getViewAtPosition(int position)
	{
	    // With first visible position 5 and 1 header, firstPosition is 4: position 7 maps to child
	    // 3, and position 3 gives -1, which returns null.
	    final int firstPosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
	    final int wantedChild = position - firstPosition;
	    if (wantedChild < 0 || wantedChild >= mList.getChildCount())
	    {
	        return null;
	    }
	    return mList.getChildAt(wantedChild);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent args)
	{
		super.onActivityResult(requestCode, resultCode, args);
		
		// The method goes on after finish, so the "close" flag and share result are still handled.
		if(resultCode == FINISH_RESULT)
		{
			setResult(FINISH_RESULT);
			finish();
		}
        
        SharedPreferences prefs = getSharedPreferences("dorvira_user_prefs", MODE_PRIVATE);
        
        // check whether this screen was asked to close
        boolean close = prefs.getBoolean("close", false);

        // The flag is reset to false before closing, and commit writes it synchronously, so the
        // next result does not close the screen again.
        if (close == true)
        {
        	// reset the flag and close this screen
        	SharedPreferences.Editor editor = prefs.edit(); 

        	editor.putBoolean("close", false); 
        	editor.commit();
        		
        	setResult(FINISH_RESULT);
        	finish();
        }
        
        
        // The flag is cleared on any result, but only a result with data goes to the share
        // callback.
        if(isSharingApp)
        {
        	isSharingApp = false;
        	
        	if(args!=null)
        		ShareUtils.facebookCallback(requestCode, resultCode, args);

        }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	  
		// The analytics session opens in onStart and closes in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	  
	@Override
	public void onStop()
	{
		super.onStop();
		  
		FlurryAgent.onEndSession(this);
	}
	
}
