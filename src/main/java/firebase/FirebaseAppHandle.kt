/*
 * Keeps one process-wide registry of handles by name. Construction adds the handle, delete removes
 * its name, and getInstance throws IllegalStateException for a name that is not present. A second
 * handle with the same name replaces the first in lookups.
 */
package firebase

import java.util.concurrent.ConcurrentHashMap

/** A named Firebase app; creating one registers it under its name. */
class FirebaseAppHandle(private val name: String) {
    init {
        apps[name] = this
    }

    fun delete() {
        apps.remove(name)
    }

    companion object {
        private val apps = ConcurrentHashMap<String, FirebaseAppHandle>()

        fun getInstance(name: String) =
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}
