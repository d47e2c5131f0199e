/*
 * Gathers a diagnostic summary of the desktop host: app version, OS, Java, CPU cores, maximum
 * heap, screen modes and libVLC source. text puts one item per line, while oneLine joins them with
 * dots.
 */
package com.ixtato.player.data

import android.content.Context
import com.ixtato.player.BuildConfig
import com.ixtato.player.desktop.Vlc
import java.awt.GraphicsEnvironment

object DeviceReport {

    fun maxVideoHeight(): Int = 2160

    fun text(context: Context): String = lines().joinToString("\n")

    fun oneLine(context: Context): String = lines().joinToString(" · ")

    private fun lines(): List<String> {
        val rt = Runtime.getRuntime()
        // Falls back to "headless" when no display can be queried
        val screens = runCatching {
            // Each display reads as width x height@refresh, joined with commas, e.g. 1920x1080@60.
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.joinToString { d ->
                val m = d.displayMode
                "${m.width}x${m.height}@${m.refreshRate}"
            }
        }.getOrDefault("headless")
        // Heap is maxMemory in bytes integer-divided by 1,048,576, so 4,294,967,296 bytes reads
        // 4096 MB.
        return listOf(
            "M3UTool desktop ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})",
            "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}",
            "Java ${System.getProperty("java.version")}",
            "CPU cores ${rt.availableProcessors()}, heap ${rt.maxMemory() / (1024 * 1024)} MB",
            "Screens $screens",
            "libVLC " + (if (Vlc.bundledDir != null) "bundled" else "system"),
        )
    }

}
