/*
 * Stores the Application instance when it is created, so code without a Context can get the
 * application context; calling that before onCreate throws.
 */
package de.jallevan.app.mifid.classes

import android.app.Application
import android.content.Context

class App: Application() {

    override fun onCreate() {
        super.onCreate()
        App.instance = this
    }

    companion object {

        private var instance: App? = null

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }

    }

}
