/*
 * Stores module switches from a name/value list as booleans in the private "dorvira_module"
 * preferences: only the four known names are kept, "yes" maps to true and any other value to
 * false, and unknown names are skipped.
 */
package com.dorvira.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ModulePreferences{

    /**
     * Reassigned on every call, so it holds the preferences from the latest call.
     */
    private static SharedPreferences mPrefs;

    public static void setPreferences(Context context, List<BasicNameValuePair> parameters) {
        mPrefs = context.getSharedPreferences("dorvira_module", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();

        for(BasicNameValuePair currentParameter : parameters){
            // Names must match exactly; if a name repeats, the later entry's value wins.
            if(currentParameter.getName().equals("single_button_share"))
                ed.putBoolean("single_button_share", (currentParameter.getValue().equals("yes") ? true : false));
            if(currentParameter.getName().equals("twitter_component"))
                ed.putBoolean("twitter_component", (currentParameter.getValue().equals("yes") ? true : false));
            if(currentParameter.getName().equals("facebook_component"))
                ed.putBoolean("facebook_component", (currentParameter.getValue().equals("yes") ? true : false));
            if(currentParameter.getName().equals("titlebar"))
                ed.putBoolean("titlebar", (currentParameter.getValue().equals("yes") ? true : false));
        }
        // Nothing is saved before this synchronous commit.
        ed.commit();
    }

}
