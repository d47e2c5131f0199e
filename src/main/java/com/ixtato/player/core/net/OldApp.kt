package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** An older app install of the login listed by `api/my-devices/all`; none of its fields is read yet. */
@Serializable
class OldApp
