package com.ixtato.player.desktop

import java.io.File
import kotlin.sequences.generateSequence
import kotlin.text.equals

/**
 * Inicio con Windows para el usuario actual: escribe la clave
 * HKCU\...\Run vía reg.exe, apuntando a IxtaTo.exe con --minimized.
 */
object Autostart {

    private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    fun isEnabled(): Boolean {
        if (!isWindows) return false
        return runCatching {
            // reg query exits 0 only when the value exists, so the exit code alone answers the
            // question.
            val p = ProcessBuilder("reg", "query", KEY, "/v", NAME)
                .redirectErrorStream(true).start()
            // Draining the merged output before waitFor keeps reg from blocking on a full pipe.
            p.inputStream.readAllBytes()
            p.waitFor() == 0
        }.getOrElse { false }
    }

    fun set(on: Boolean): Boolean {
        if (!isWindows) return false
        return runCatching {
            val cmd = if (on) {
                val exe = exe() ?: return false
                listOf("reg", "add", KEY, "/v", NAME, "/t", "REG_SZ",
                    "/d", "\"${exe.absolutePath}\" --minimized", "/f")
            } else {
                listOf("reg", "delete", KEY, "/v", NAME, "/f")
            }
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            p.inputStream.readAllBytes()
            p.waitFor() == 0
        }.getOrElse { false }
    }

    // Sube desde el ejecutable del proceso buscando IxtaTo.exe; si no lo halla,
    // usa el propio comando cuando este ya es IxtaTo.exe.
    private fun exe(): java.io.File? {
        // command() can be empty (the OS may not expose it), so with no path there is nothing to
        // register and null makes set(true) return false.
        val cmd = ProcessHandle.current().info().command().orElse(null) ?: return null
        val f = java.io.File(cmd)
        // The walk starts at the executable's folder and climbs every parent, so a IxtaTo.exe in an
        // ancestor folder wins over the command itself.
        return generateSequence(f.parentFile) { it.parentFile }
            .firstOrNull { java.io.File(it, "IxtaTo.exe").isFile }
            ?.let { java.io.File(it, "IxtaTo.exe") }
            ?: if (f.name.equals("IxtaTo.exe", true)) f else null
    }

    private const val KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "IxtaTo"
}
