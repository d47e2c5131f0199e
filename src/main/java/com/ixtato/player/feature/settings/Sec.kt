/*
 * Enumerates the settings sections, each carrying a title string, a description string and an icon
 * drawable as Android resource ids, so a section list and its icons can be built from the entries
 * alone.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.R

/**
 * The three ints are resource ids, not text or images, and must be resolved through resources
 * before display; declaration order fixes each entry's ordinal and its position in entries.
 */
enum class Sec(val label: Int, val desc: Int, val icon: Int) {
    PLAYBACK(R.string.settings_section_playback, R.string.settings_section_playback_desc, R.drawable.ic_set_playback),
    AUDIO_SUBS(R.string.settings_section_audio, R.string.settings_section_audio_desc, R.drawable.ic_set_subtitles),
    CHANNELS(R.string.settings_section_channels, R.string.settings_section_channels_desc, R.drawable.ic_set_channels),
    GUIDE(R.string.settings_section_guide, R.string.settings_section_guide_desc, R.drawable.ic_set_guide),
    DESIGN(R.string.settings_section_design, R.string.settings_section_design_desc, R.drawable.ic_set_appearance),
    PLAYLISTS(R.string.settings_section_playlists, R.string.settings_section_playlists_desc, R.drawable.ic_set_playlists),
    ACCOUNT(R.string.settings_section_account, R.string.settings_section_account_desc, R.drawable.ic_set_account),
    PARENTAL(R.string.settings_section_parental, R.string.settings_section_parental_desc, R.drawable.ic_set_lock),
    RECORDINGS(R.string.settings_section_recordings, R.string.settings_section_recordings_desc, R.drawable.ic_set_recordings),
    STARTUP(R.string.settings_section_startup, R.string.settings_section_startup_desc, R.drawable.ic_cat_startup),
    ADVANCED(R.string.settings_section_advanced, R.string.settings_section_advanced_desc, R.drawable.ic_set_advanced),
    /**
     * ABOUT is not the last entry: GROUPS follows it, so code that takes the final entry or walks
     * the entries in order reaches GROUPS after ABOUT.
     */
    ABOUT(R.string.settings_section_about, R.string.settings_section_about_desc, R.drawable.ic_set_about),
    // Channel groups; shares the Channels icon.
    GROUPS(R.string.settings_section_groups, R.string.settings_section_groups_desc, R.drawable.ic_set_channels),
}
