/*
 * Activity subclass with no members of its own.
 */
package com.dorvira.android.activities;

import android.app.Activity;

public class MovieComponentActivity extends Activity
{
}
