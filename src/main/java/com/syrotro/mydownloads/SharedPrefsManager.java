/*
 * Wraps one SharedPreferences file, read and written by boolean keys. prefs and editor are static,
 * so each new instance replaces them for every instance.
 */
package com.syrotro.mydownloads;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPrefsManager {



    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    SharedPrefsManager(Context context, String xmlFile) {

        prefs=context.getSharedPreferences(xmlFile,Context.MODE_PRIVATE);
        editor=prefs.edit();

    }

    void setPrefBoolean(String pref_name, boolean value){

        // commit writes synchronously before returning.
        editor.putBoolean(pref_name,value).commit();

    }

    boolean getPrefBoolean(String pref_name){

        // A missing key reads as false; doesPrefExist tells that apart from a stored false.
        return prefs.getBoolean(pref_name,false);

    }

    boolean doesPrefExist(String pref_name){

        return prefs.contains(pref_name);

    }

}
