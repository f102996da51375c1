/*
 * Implements PreferenceWrapper over the app's default SharedPreferences, reading with
 * caller-supplied defaults and writing one key per edit.
 */
package com.fendator.capacitor.util.androidx

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class DefaultSharedPreferenceWrapper(context: Context) : PreferenceWrapper {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getInt(key: String, defaultValue: Int): Int {
        return this.preferences.getInt(key, defaultValue);
    }

    override fun getString(key: String, defaultValue: String?): String? {
        // Returns defaultValue when the key is absent, so a null default yields null.
        return this.preferences.getString(key, defaultValue);
    }

    override fun putInt(key: String, value: Int) {
        val editor = this.preferences.edit()
        editor.putInt(key, value)
        // commit writes synchronously and blocks the calling thread until stored; its success
        // result is ignored.
        editor.commit()
    }

    override fun putString(key: String, value: String?) {
        val editor = this.preferences.edit()
        editor.putString(key, value)
        editor.commit()
    }
}
