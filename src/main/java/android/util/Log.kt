/*
 * Writes Android-style log calls to standard output as a "time level/tag: message" line, with any
 * throwable's stack trace printed after it.
 */
package android.util

import java.time.LocalTime
import kotlin.jvm.JvmStatic

object Log {
    /**
     * Every level goes through here and returns 0, and a null tag or message prints as "null".
     */
    private fun line(level: Char, tag: String?, msg: String?, tr: Throwable? = null): Int {
        println("${LocalTime.now()} $level/$tag: $msg")
        tr?.printStackTrace(System.out)
        return 0
    }
    @JvmStatic fun v(tag: String?, msg: String): Int = line('V', tag, msg)
    @JvmStatic fun d(tag: String?, msg: String): Int = line('D', tag, msg)
    @JvmStatic fun i(tag: String?, msg: String): Int = line('I', tag, msg)
    @JvmStatic fun w(tag: String?, msg: String): Int = line('W', tag, msg)
    @JvmStatic fun w(tag: String?, msg: String?, tr: Throwable?): Int = line('W', tag, msg, tr)
    @JvmStatic fun e(tag: String?, msg: String): Int = line('E', tag, msg)
    @JvmStatic fun e(tag: String?, msg: String?, tr: Throwable?): Int = line('E', tag, msg, tr)
}
