package com.ixtato.player.licence

/** What [LicenceGate] decides for the stored licence. */
sealed class LicenceVerdict {
    /** Playback allowed; [daysLeft] until the licence ends (null = no end date). */
    data class Valid(val trial: Boolean, val daysLeft: Int?) : LicenceVerdict()

    /** No verified licence: the device must be paired to an account. */
    object NeedsPairing : LicenceVerdict()

    /** The subscription or trial ([trial]) has ended. */
    data class Ended(val trial: Boolean) : LicenceVerdict()

    /** The licence was not renewed online within its grace days. */
    object Lapsed : LicenceVerdict()

    /** The device clock is behind the newest licence seen: it was set back. */
    object ClockBack : LicenceVerdict()

    /** The account is suspended; [message] is the server's text. */
    data class Suspended(val message: String) : LicenceVerdict()

    /** The server refused playback for another reason, told in [message]. */
    data class Refused(val message: String) : LicenceVerdict()
}
