package com.ixtato.player.desktop

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import kotlin.io.writeText
import kotlin.text.Charsets

// On-device log: appends to logs/player.log under the app root and tees stdout/stderr there. Every later
// println/printStackTrace in the process lands in the file automatically.
object Log {
    /**
     * Created on first access; mkdirs is attempted only once per process.
     */
    val dir: File by lazy { File(DesktopContext.root, "logs").apply { mkdirs() } }

    val file: File get() = File(dir, "player.log")

    val crashMark: File get() = File(dir, "crash.txt")

    /** Redirects stdout/stderr to the log file and installs the crash handler. */
    fun install() {
        // Rotation runs only at install: a log over 2,000,000 bytes becomes player.old.log and a
        // fresh file starts. If the rename fails, appending continues on the large file.
        if (file.length() > 2_000_000) file.renameTo(File(dir, "player.old.log")) // one rolling backup
        val out = PrintStream(FileOutputStream(file, true), true, Charsets.UTF_8)
        // With a console (or IXTATO_LOG_STDOUT=1): keep the console AND mirror to the log. Otherwise output goes to the
        // log file only.
        val keepConsole = System.console() != null || System.getenv("IXTATO_LOG_STDOUT") == "1"
        // When there's no console and the variable is unset, both streams point at the same
        // file-backed PrintStream. That means stdout and stderr interleave in write order.
        System.setOut(if (keepConsole) Tee(System.out, out) else out)
        System.setErr(if (keepConsole) Tee(System.err, out) else out)
        println(
            "---- ${LocalDateTime.now()} M3UTool ${System.getProperty("jpackage.app-version") ?: "dev"} " +
                "${System.getProperty("os.name")} ${System.getProperty("os.arch")} java ${System.getProperty("java.version")}",
        )
        // This replaces any earlier default handler. The crash mark is overwritten each time, not
        // appended, so it only ever holds the last uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            System.err.println("uncaught in ${t.name}:")
            e.printStackTrace()
            // runCatching keeps a failed crash-mark write from throwing inside the handler.
            runCatching { crashMark.writeText("${LocalDateTime.now()} ${t.name}: $e\n") }
        }
    }

    // Forwards every write to both streams.
    private class Tee(private val a: PrintStream, private val b: PrintStream) : PrintStream(a, true) {
        /**
         * The first stream is written before the second, so an exception from the console stream
         * means the log copy is never written.
         */
        override fun write(buf: ByteArray, off: Int, len: Int) { a.write(buf, off, len); b.write(buf, off, len) }
        override fun write(b0: Int) { a.write(b0); b.write(b0) }
        override fun flush() { a.flush(); b.flush() }
    }
}
