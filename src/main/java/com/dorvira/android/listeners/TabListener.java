/*
 * Creates its fragment the first time its tab is selected and afterwards only hides and shows it,
 * so one instance and its view last for the activity's life.
 */
package com.dorvira.android.listeners;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Shows one fragment over the activity's content while its tab is selected. The fragment is kept
 * here, not looked up by tag, because tabs may share a tag.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

	private final Activity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	/**
	 * Null until the tab is first selected, and selectedFragment returns it as it is.
	 */
	private Fragment mFragment;

	public TabListener(Activity activity, String tag, Class<T> clz) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
	}

	public Fragment selectedFragment() {
		return mFragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment == null) {
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			// Added over the activity's content view under mTag.
			ft.add(android.R.id.content, mFragment, mTag);
		} else {
			// Shown again, not re-attached: re-attaching rebuilds the fragment's view, and
			// ArtistFragment fills its list only the first time.
			ft.show(mFragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			// The null check covers a tab that is unselected before it was ever selected.
			ft.hide(mFragment);
		}
	}

	/**
	 * Reselecting the tab leaves the fragment untouched.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

}
