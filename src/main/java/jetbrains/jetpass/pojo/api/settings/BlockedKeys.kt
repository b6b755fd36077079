package jetbrains.jetpass.pojo.api.settings

import jetbrains.jetpass.api.settings.BlockedKeys

/**
 * The keys blocked now, and how long until the next cooldown unblocks some, in milliseconds.
 */
class BlockedKeysImpl : BlockedKeys {
    var timeUntilNextCooldown: Long? = null

    var items: List<BlockedKeyImpl> = emptyList()
}

/**
 * A blocked key (a user name or an address) and what is known about it.
 */
class BlockedKeyImpl {
    var key: String? = null

    var description: String? = null
}
