package com.ixtato.player.feature.settings

import com.ixtato.player.R

/**
 * Each section carries string resources for its title and description plus a drawable icon.
 * Declaration order is the enum order, so values and ordinal follow it; GROUPS sits last and
 * reuses the CHANNELS icon.
 */
enum class Sec(val label: Int, val desc: Int, val icon: Int) {
    PLAYBACK(R.string.settings_section_playback, R.string.settings_section_playback_desc, R.drawable.ic_cat_playback),
    AUDIO_SUBS(R.string.settings_section_audio_subs, R.string.settings_section_audio_subs_desc, R.drawable.ic_cat_audio),
    CHANNELS(R.string.settings_section_channels, R.string.settings_section_channels_desc, R.drawable.ic_cat_tuners),
    GUIDE(R.string.settings_section_guide, R.string.settings_section_guide_desc, R.drawable.tv_systems_guide_icon),
    DESIGN(R.string.settings_section_look, R.string.settings_section_look_desc, R.drawable.ic_cat_design),
    PLAYLISTS(R.string.settings_section_playlists, R.string.settings_section_playlists_desc, R.drawable.ic_cat_playlists),
    ACCOUNT(R.string.settings_section_data, R.string.settings_section_data_desc, R.drawable.ic_cat_account),
    PARENTAL(R.string.settings_section_parental, R.string.settings_section_parental_desc, R.drawable.ic_cat_parental),
    RECORDINGS(R.string.settings_section_recordings, R.string.settings_section_recordings_desc, R.drawable.ic_cat_recordings),
    STARTUP(R.string.settings_section_startup, R.string.settings_section_startup_desc, R.drawable.ic_cat_startup),
    ADVANCED(R.string.settings_section_advanced, R.string.settings_section_advanced_desc, R.drawable.ic_cat_advanced),
    ABOUT(R.string.settings_section_about, R.string.settings_section_about_desc, R.drawable.ic_cat_about),
    // Channel groups; shares the Channels icon.
    GROUPS(R.string.settings_categories, R.string.settings_channel_groups_desc, R.drawable.ic_cat_tuners),
}
