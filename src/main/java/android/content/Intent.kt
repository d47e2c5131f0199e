/*
 * Holds an action string and an optional data Uri for startActivity.
 */
package android.content

import android.net.Uri

class Intent(val action: String, val data: Uri?) {
    companion object {
        const val ACTION_VIEW = "android.intent.action.VIEW"
    }
}
