/*
 * Fills a caller-supplied MemoryInfo from the JVM's operating-system bean; the low-RAM flag is
 * fixed at false.
 */
package android.app

import java.lang.management.ManagementFactory
import java.lang.management.OperatingSystemMXBean

class ActivityManager {
    class MemoryInfo {
        @JvmField
        var totalMem: Long = 0
        @JvmField
        var availMem: Long = 0
    }

    val isLowRamDevice = false

    fun getMemoryInfo(out: MemoryInfo) {
        // Best-effort: available memory on JVM is not standardized
        val os = ManagementFactory.getOperatingSystemMXBean()
        // Without the com.sun bean both sizes become Long.MAX_VALUE, which reports no memory
        // limit.
        out.totalMem = (os as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize ?: Long.MAX_VALUE
        out.availMem = (os as? com.sun.management.OperatingSystemMXBean)?.freeMemorySize ?: Long.MAX_VALUE
    }
}
