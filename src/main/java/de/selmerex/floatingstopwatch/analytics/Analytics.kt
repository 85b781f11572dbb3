/*
 * Copies each parameter pair into a Bundle as strings and logs the named event through the
 * Firebase Analytics instance that App creates in onCreate.
 */
package de.selmerex.floatingstopwatch.analytics

import android.os.Bundle
import de.selmerex.floatingstopwatch.application.App
import kotlin.jvm.JvmStatic

object Analytics {

    @JvmStatic
    fun logEvent(name: String, parameters: Map<String, String>? = null) {
        val bundle = Bundle()
        if (!parameters.isNullOrEmpty()) {
            for (key in parameters.keys) {
                bundle.putString(key, parameters[key])
            }
        }
        App.getInstance().firebaseAnalytics.logEvent(name, bundle)
    }

}
