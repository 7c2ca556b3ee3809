/*
 * Wraps one SharedPreferences file named "TA", opened in private mode, behind a lazily created
 * shared instance. getInstance must run before any getter or setter, because the static
 * sharedPreferences field is assigned only there. The Context from the first call opens the file,
 * and contexts passed later are ignored. Each put writes one key with commit, which saves
 * synchronously, and each get without a default returns false, an empty string or 0 for a missing
 * key.
 */
package com.prironia.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    private static Preference preference;
    private static SharedPreferences sharedPreferences;

    public static Preference getInstance(Context context) {
        if (preference == null) {
            preference = new Preference();
            sharedPreferences = context.getSharedPreferences("TA",Context.MODE_PRIVATE);
        }

        return preference;
    }

    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key,false);
    }

    public void putBoolean(String key,boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    public String getString(String key) {
        return sharedPreferences.getString(key,"");
    }

    public void putString(String key,String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public void putInt(String key,int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public int getInt(String key) {
        return sharedPreferences.getInt(key,0);
    }

    public boolean getBoolean(String key,boolean defValue) {
        return sharedPreferences.getBoolean(key,defValue);
    }

    public void putLong(String key,long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key,value);
        editor.commit();
    }

    public long getLong(String key) {
        return sharedPreferences.getLong(key,0);
    }
}
