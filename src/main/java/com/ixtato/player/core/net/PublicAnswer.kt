package com.ixtato.player.core.net

import java.net.InetAddress

/** A public DNS answer: the addresses and how long, in seconds, they may be held. */
class PublicAnswer(val addresses: List<InetAddress>, val ttlSec: Long)
