/*
 * Abstract application context whose subclasses supply the files, cache and database directories;
 * database paths resolve under databasesDir, and startActivity hands VIEW links to the desktop
 * browser.
 */
package android.content

import android.app.ActivityManager
import java.awt.Desktop
import java.io.File
import java.net.URI

abstract class Context {
    abstract fun getString(resId: Int): String
    /**
     * Runs the looked-up string through String.format with the given args.
     */
    fun getString(resId: Int, vararg args: Any): String = String.format(getString(resId), *args)

    fun getDatabasePath(name: String): File = File(databasesDir, name)

    fun startActivity(intent: Intent) {
        // An intent without data is ignored, and any action other than ACTION_VIEW does nothing.
        val uri = intent.data?.toString() ?: return
        if (intent.action == Intent.ACTION_VIEW) {
            // No desktop or browser to hand the link to means no app can open it.
            try {
                Desktop.getDesktop().browse(URI(uri))
            } catch (e: Exception) {
                throw ActivityNotFoundException(e.message)
            }
        }
    }

    abstract val filesDir: File
    abstract val cacheDir: File
    abstract val databasesDir: File

    open val applicationContext: Context get() = this

    open fun getSystemService(name: String): Any? {
        return when (name) {
            ACTIVITY_SERVICE -> ActivityManager()
            else -> null
        }
    }

    companion object {
        const val ACTIVITY_SERVICE = "activity"
    }
}
