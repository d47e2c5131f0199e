package com.ixtato.player.data

/** The four Sports tabs. */
enum class SportsTab { LIVE, TODAY, TOMORROW, MY_TEAMS }
