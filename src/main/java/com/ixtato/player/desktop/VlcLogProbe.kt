package com.ixtato.player.desktop

import kotlin.system.exitProcess
import uk.co.caprica.vlcj.log.LogLevel
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * One short-lived MediaPlayer, torn down whether it plays or not, purely to
 * capture libVLC's own diagnostics for a URL.
 *
 * The log level is set to DEBUG; all lines are prefixed [vlc].
 */
object VlcLogProbe {

    fun run(url: String, options: List<String> = emptyList()) {
        // No video or audio output: the probe only collects log lines.
        val factory = Vlc.newFactory(listOf("--no-video", "--aout=dummy", "--vout=dummy"))
        val vlcLog = factory.application().newLog()
        vlcLog.setLevel(LogLevel.DEBUG)
        vlcLog.addLogListener { level, module, _, _, name, _, _, message ->
            // IXTATO_VLC_ALL=1 prints the full DEBUG stream. Otherwise only
            // messages at NOTICE or above, plus anything mentioning "http" in
            // the module name or message text, are printed.
            if (System.getenv("IXTATO_VLC_ALL") != "1" &&
                level.intValue() < LogLevel.NOTICE.intValue() &&
                !module.contains("http", ignoreCase = true) &&
                !message.contains("HTTP", ignoreCase = true)
            ) return@addLogListener
            // The plugin name may be null, in which case nothing is printed after the slash.
            println("[vlc] $level $module/${name ?: ""}: $message")
        }

        val player = factory.mediaPlayers().newMediaPlayer()
        player.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                println("[vlc] EVENT playing")
            }

            override fun error(mediaPlayer: MediaPlayer) {
                println("[vlc] EVENT error")
            }

            override fun stopped(mediaPlayer: MediaPlayer) {
                println("[vlc] EVENT stopped")
            }
        })
        // play returns without waiting; events and log lines arrive on libVLC threads during the
        // sleep below.
        player.media().play(url, *options.toTypedArray())

        // Give the stream time to produce log output.
        Thread.sleep(6000)

        // Released in reverse order of creation: player, then log, then factory.
        player.release()
        vlcLog.release()
        factory.release()
        // Exit the JVM once the probe is done.
        exitProcess(0)
    }
}
