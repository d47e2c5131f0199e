package com.ixtato.player.ui

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.core.net.DeviceCard

/**
 * Turns a raw [DeviceCard] into the words the devices screen shows: the device's title, a one-line status,
 * which actions to offer and the confirm texts for them.
 */
object DeviceTexts {

    /** Big title: the device's own name, falling back to its kind; the helper on this phone gets a clear mark. */
    fun title(ctx: Context, card: DeviceCard, isThis: Boolean): String {
        // A blank name, even one that is only spaces, falls back to the kind word.
        val name = card.name.ifBlank { kind(ctx, card.kind) }
        return if (isThis) ctx.getString(R.string.dev_this_device_title, name) else name
    }

    /**
     * Unknown or empty kinds get the generic device word.
     */
    fun kind(ctx: Context, kind: String): String = ctx.getString(
        when (kind) {
            "windows" -> R.string.dev_kind_windows
            "tv" -> R.string.dev_kind_tv
            "phone" -> R.string.dev_kind_phone
            else -> R.string.dev_kind_other
        }
    )

    /**
     * One line for the status block. [nowSec] defaults to the current time in seconds.
     */
    fun status(ctx: Context, card: DeviceCard, nowSec: Long = System.currentTimeMillis() / 1000): String {
        val cmd = card.command
        // A command still in flight, or waiting until the device is open.
        if (cmd != null && cmd.state != "done") {
            // A "waiting" command only shows the waiting text while the device is closed. Once the
            // device is open, it reads like any other in-flight command for its kind.
            return if (cmd.state == "waiting" && !card.open) ctx.getString(R.string.dev_cmd_when_open)
            else ctx.getString(
                when (cmd.kind) {
                    "remove" -> R.string.dev_cmd_remove
                    "add" -> R.string.dev_cmd_add
                    else -> R.string.dev_cmd_reload
                }
            )
        }
        // A recent result: issued at most 90 seconds ago (or up to 10 minutes ahead of our clock).
        if (cmd != null && nowSec - cmd.at in -600..90) {
            return ctx.getString(
                when (cmd.kind) {
                    "remove" -> R.string.dev_cmd_done_remove
                    "add" -> R.string.dev_cmd_done_add
                    else -> R.string.dev_cmd_done_reload
                }
            )
        }
        // Name the stream the device reports as playing.
        card.playing?.takeIf { it.stream.isNotBlank() }?.let { return ctx.getString(R.string.dev_watching, it.stream) }
        // The saved state is always present. The seen part is added only when the device is open
        // or has a last_seen above zero.
        val on = ctx.getString(if (card.on) R.string.dev_on else R.string.dev_off)
        val seen = when {
            card.open -> ctx.getString(R.string.dev_open)
            card.last_seen > 0 -> ctx.getString(R.string.dev_seen, ago(ctx, card.last_seen, nowSec))
            else -> null
        }
        return listOfNotNull(on, seen).joinToString(" · ")
    }

    /** How long ago the helper last checked in, in plain words (under 90 seconds = "just now"). */
    fun ago(ctx: Context, at: Long, nowSec: Long = System.currentTimeMillis() / 1000): String {
        // A timestamp in the future clamps to zero and reads as "just now".
        val s = (nowSec - at).coerceAtLeast(0)
        return when {
            s < 90 -> ctx.getString(R.string.dev_ago_now)
            s < 3_600 -> ctx.getString(R.string.dev_ago_min, (s / 60).toInt())
            // Hours run up to 48, so 47 hours still shows as hours. From 172800 seconds it
            // switches to whole days, which starts at 2 days.
            s < 172_800 -> ctx.getString(R.string.dev_ago_hours, (s / 3_600).toInt())
            else -> ctx.getString(R.string.dev_ago_days, (s / 86_400).toInt())
        }
    }

    /** One offered action; [destructive] marks it as destructive. */
    data class Action(val key: String, val label: String, val destructive: Boolean = false)

    /** The actions to offer for one card. [canAdd] allows offering Add for a device that isn't set up. */
    fun actions(ctx: Context, card: DeviceCard, canAdd: Boolean, isThis: Boolean): List<Action> = buildList {
        /**
         * Reload and Remove apply only to a device that is set up. Add is offered only when it
         * isn't set up and canAdd allows it.
         */
        if (card.on) {
            add(Action("reload", ctx.getString(R.string.dev_reload)))
            add(Action("remove", ctx.getString(R.string.dev_remove), destructive = true))
        } else if (canAdd) {
            add(Action("add", ctx.getString(R.string.dev_add)))
        }
        // Offer Stop only while something is playing, and never on this phone.
        if (card.playing != null && !isThis) {
            add(Action("stop", ctx.getString(R.string.dev_stop)))
        }
        // Forget is never offered for this phone's own device.
        if (!isThis) add(Action("forget", ctx.getString(R.string.dev_forget), destructive = true))
    }

    /** Title and body for the confirm dialog on a destructive action. */
    fun confirm(ctx: Context, card: DeviceCard, action: String, isThis: Boolean): Pair<String, String> {
        // Passes isThis = false so the confirm text names the device without the this-device mark.
        // isThis only changes the body text.
        val name = title(ctx, card, isThis = false)
        return when (action) {
            "forget" -> ctx.getString(R.string.dev_forget_q, name) to ctx.getString(R.string.dev_forget_text)
            else -> ctx.getString(R.string.dev_remove_q, name) to
                ctx.getString(if (isThis) R.string.dev_remove_this_text else R.string.dev_remove_text)
        }
    }
}
