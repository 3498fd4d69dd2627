/*
 * Every property reads and writes through the one delegate class Pref. Pref looks up the stored
 * value by the property's name and falls back to the default given at the declaration. The
 * default's type also decides which put method stores a new value.
 */
package de.jallevan.app.mifid.classes

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings, each kept in the app's SharedPreferences under its property name, so they
 * last from one start to the next.
 */
object Preferences {
    /**
     * This is looked up again through App on every access rather than held in a field.
     */
    private val prefs: SharedPreferences
        get() = App.applicationContext().getSharedPreferences("mifid", Context.MODE_PRIVATE)

    var login by Pref("")
    var password by Pref("")
    var token by Pref("")
    /**
     * -1 is also the value doLogout resets it to.
     */
    var wl by Pref(-1)
    var wlName by Pref("")
    var isTestSystem by Pref(false)
    var isFirstRun by Pref(true)
    var loginError by Pref("")
    var loginErrorBtn by Pref("")
    var loginErrorLink by Pref("")

    private class Pref<T>(private val default: T) : ReadWriteProperty<Preferences, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Preferences, property: KProperty<*>): T = (prefs.all[property.name] ?: default) as T

        override fun setValue(thisRef: Preferences, property: KProperty<*>, value: T) {
            val editor = prefs.edit()
            when (value) {
                is String -> editor.putString(property.name, value)
                is Int -> editor.putInt(property.name, value)
                is Boolean -> editor.putBoolean(property.name, value)
            }
            // apply writes to disk in the background, but a read that follows at once through the
            // same SharedPreferences already sees the new value.
            editor.apply()
        }
    }
}
