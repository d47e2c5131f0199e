package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class AppSettings(
    @JsonNames("a") val bufferSeconds: Int = 15,
    @JsonNames("b") val aspectMode: Int = 0,
    @JsonNames("c") val streamFormat: String = "ts",  // ts | m3u8
    /** Candado parental: "" = sin PIN. */
    @JsonNames("d") val parentalPin: String = "",
    /** Al abrir la app, entrar directo al último canal/ítem visto (si existe). */
    @JsonNames("e") val resumeOnStart: Boolean = false,
    /** Intento de auto frame rate: igualar la tasa de refresco del panel al cambio de fps del stream. */
    @JsonNames("f") val autoFrameRate: Boolean = false,
    /** Ajuste (± minutos) al desplazamiento de horario de la programación de TV. */
    @JsonNames("g") val epgOffsetMin: Int = 0,
    /** Segundos a saltar con el botón "saltar intro". */
    @JsonNames("h") val skipIntroSeconds: Int = 80,
    /** Escala de las subtítulos (0 pequeño · 1 normal · 2 grande · 3 muy grande). */
    @JsonNames("i") val subtitleScale: Int = 1,
    /** Segundos máximos esperando el primer frame tras cambiar de canal. */
    @JsonNames("j") val tuneTimeoutSeconds: Int = 15,
    @JsonNames("k") val lockOnOpen: Boolean = false,
    /** Esconder VOD/series para adultos. */
    @JsonNames("l") val hideAdult: Boolean = false,
    /** Iniciar la app al encender el equipo. */
    @JsonNames("m") val startOnBoot: Boolean = false,
    /** Color de acento: "" = automático del papel, o hex forzado (#RRGGBB). */
    @JsonNames("n") val accentOverride: String = "",
    @JsonNames("o") val clock24h: Boolean = true,
    /** Transparencia de la guía / panel: 0–100. */
    @JsonNames("p") val guideOpacity: Int = 70,
    @JsonNames("q") val showChannelNumbers: Boolean = true,
    /** Logos al lado de cada canal. */
    @JsonNames("r") val showChannelLogos: Boolean = true,
    /** Mostrar quality badges (HD/4K, fps) junto a cada canal. */
    @JsonNames("s") val showQualityBadges: Boolean = true,
    /** Orden de la lista de canales: 0 lista · 1 alfabético A–Z · 2 alfabético Z–A. */
    @JsonNames("t") val channelSort: Int = 0,
    /** Idioma de audio preferido al reproducir VOD/series: código ISO ("es", "en", …) o "" (original). */
    @JsonNames("u") val preferredAudioLang: String = "",
    /** Idioma de subtítulos preferido: código ISO, "off" (sin subtítulos) o "" (original). */
    @JsonNames("v") val preferredSubLang: String = "",
    /** Tope de calidad al reproducir VOD/series: 0 sin tope · 1080 · 720. */
    @JsonNames("w") val preferredQuality: Int = 0,
    /** Preferir pistas con esta tasa o más (fps): 0 sin preferencia · 60. */
    @JsonNames("x") val preferredFps: Int = 0,
    /** Sección con la que se abre la app: 0 TV en vivo · 1 películas · 2 series · 3 inicio. */
    @JsonNames("y") val startupPage: Int = 3,
    /** Idioma de la interfaz ("es"/"en") o "" para seguir el del sistema. */
    @JsonNames("z") val appLanguage: String = "",
    /** User-Agent para las peticiones HTTP ("" = el predeterminado). */
    @JsonNames("A") val userAgent: String = "",
    /** Sincronizar las listas al abrir la app. */
    @JsonNames("B") val syncOnStartup: Boolean = true,
    /** Auto-sincronización en segundo plano cada N horas (0 = apagada). */
    @JsonNames("C") val syncIntervalHours: Int = 3,
    /** Días atrás que retiene la guía (EPG) en la base local. */
    @JsonNames("D") val epgRetentionDays: Int = 2,
    /** Forzar decodificación de video por software (más lento, algunos stream problemáticos). */
    @JsonNames("E") val forceSwVideo: Boolean = false,
    /** Forzar decodificación de audio por software. */
    @JsonNames("F") val forceSwAudio: Boolean = false,
    /** Salida passthrough de audio (E-AC3/AC3). */
    @JsonNames("G") val audioPassthrough: Boolean = false,
    /** Recordar elecciones de audio/subtítulos. */
    @JsonNames("H") val rememberTracks: Boolean = true,
    /** Última elección de audio. */
    @JsonNames("I") val lastAudioLang: String = "",
    /** Última elección de subtítulos ("off" = apagados). */
    @JsonNames("J") val lastSubLang: String = "",
    /** Modo gama baja: 0 auto (por RAM) · 1 forzar activo · 2 forzar normal. */
    @JsonNames("K") val lowEndMode: Int = 0,
    /** Versión de código de actualización que el usuario descartó ("Omitir"). */
    @JsonNames("L") val declinedUpdateCode: Int = 0,
    /** PIN legado hasheado: hash + sal, y el momento en que se fijó. */
    @JsonNames("M") val pinHash: String = "",
    @JsonNames("N") val pinSalt: String = "",
    @JsonNames("O") val pinAt: Long = 0L,
    /** Tamaño global del texto de la UI (0 pequeño · 1 normal · 2 grande · 3 muy grande). */
    @JsonNames("P") val textScale: Int = 1,
    /** Esquina del reloj translúcido sobre el player: 0 apagado · 1 arriba izq · 2 arriba der · 3 abajo izq · 4 abajo der. */
    @JsonNames("Q") val clockCorner: Int = 0,
    /** Opacidad del reloj: 0–100. */
    @JsonNames("R") val clockOpacity: Int = 60,
    /** Campo obsoleto. */
    @JsonNames("S") val retiredLoopLists: Boolean = false,
    /** Orden de la videoteca: 0 recientes · 1 A–Z · 2 Z–A · 3 mejor valorados. */
    @JsonNames("T") val catalogSort: Int = 0,
    /** TV en vivo: cada cuántos minutos reconciliar la lista IPTV — 0 = usar `syncIntervalHours`. */
    @JsonNames("U") val liveRefreshMin: Int = 0,
    /** TV en vivo: superposición con los datos técnicos del stream (códec, resolución, fps, bitrate). */
    @JsonNames("V") val showStreamInfo: Boolean = true,
    @JsonNames("W") val versionLang: String = "",
    /** Preguntar si se sigue mirando. */
    @JsonNames("X") val askStillWatching: Boolean = true,
    val infoLang: String = "",
    val ownDns: Boolean = true,
    val opensubtitlesUsername: String = "",
    val opensubtitlesToken: String = "",
) {
    /** PIN parental efectivo, agnóstico al formato (plano legacy o etiqueta). */
    val pinCheck: String
        get() = when {
            // A non-blank plain parentalPin takes precedence over the hash pair, so when both are
            // set the hashed PIN is ignored. Blank means whitespace-only values count as no PIN as
            // well.
            parentalPin.isNotBlank() -> parentalPin
            // This branch is reached only when parentalPin is blank and pinHash is not; pinSalt is
            // passed even if it is blank. When neither field is set the result is the empty
            // string, which callers read as no PIN.
            pinHash.isNotBlank() -> ParentalPin.tagged(pinSalt, pinHash)
            else -> ""
        }

    /** Intervalo efectivo de auto-actualización; `liveRefreshMin` (si es > 0) manda sobre `syncIntervalHours`. */
    val autoUpdateMinutes: Int
        get() = if (liveRefreshMin > 0) liveRefreshMin else syncIntervalHours * 60
}
