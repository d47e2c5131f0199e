/*
 * Exposes device and OS fields taken from the host's name, environment variables and JVM system
 * properties, alongside fixed SDK numbers.
 */
package android.os

import java.net.InetAddress

object Build {
    // Host name, falling back to COMPUTERNAME and then a fixed label
    @JvmField
    val MODEL: String = runCatching { InetAddress.getLocalHost().hostName }
        .getOrNull()?.takeIf { it.isNotBlank() } ?: (System.getenv("COMPUTERNAME") ?: "Windows PC")
    @JvmField
    val MANUFACTURER: String = System.getProperty("os.name") ?: "PC"
    @JvmField
    val DEVICE: String = "desktop"
    object VERSION_CODES { const val S = 31 }
    object VERSION {
        @JvmField
        val SDK_INT = 34
        @JvmField
        val RELEASE: String = System.getProperty("os.version") ?: ""
    }
}
